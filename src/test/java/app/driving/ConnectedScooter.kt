/*
 * Base for dashboard tests. Before each test it creates an owner with a scooter of a fixed serial,
 * runs RxJava io work on the calling thread, and marks help as seen and details as hidden in
 * SdkConfig. open then starts MainActivity and selects a bottom bar tab, and screen casts the
 * fragment it shows to the type the caller asks for.
 */
package app.driving

import app.registration.screen
import app.security2.idle
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import config.SdkConfig
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import it.belrolix.base.AppServices
import it.belrolix.base.feature.main.MainActivity
import it.belrolix.base.network.services.vehicle.model.Vehicle
import it.belrolix.base.network.services.vehicle.model.VehicleData
import it.hextech.stellantis.app.R
import it.hextech.stellantis.app.StandIns
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import scooter.Scooter

/** An owner whose catalogue scooter MainActivity connects, as it does on start. */
@RunWith(RobolectricTestRunner::class)
abstract class ConnectedScooter {
    @get:Rule
    val session = StandIns.session()
    lateinit var scooter: Scooter
    lateinit var main: ActivityController<MainActivity>
    val activity: MainActivity get() = main.get()

    @Before
    fun owner() {
        // The trampoline scheduler runs io work inline, so idle can settle results on the test
        // thread. resetRx undoes this after each test.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        scooter = StandIns.owner("rider@dash.test", SERIAL)
        SdkConfig.getInstance().setHelpSeen(true)
        SdkConfig.getInstance().setDetailsHidden(true)
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    /** Starts MainActivity knowing the vehicle and shows the bottom bar's tab. */
    fun open(tab: Int) {
        // Set before the activity is built, with the signed-in uid, so MainActivity finds the
        // vehicle as it starts. The !! fails the test if nobody is signed in.
        AppServices.accountPresenter.setVehicleData(VehicleData().apply { vehicle = Vehicle(SERIAL, FirebaseAuth.getInstance().currentUser!!.uid) })
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = tab
        idle()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> screen(): T = activity.screen as T

    private companion object {
        const val SERIAL = "SC000000001"
    }
}
