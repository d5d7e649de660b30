/*
 * Pairing tests for VehicleSerialFragment inside MainActivity. With a scooter at the shared
 * address and name, connect pairs it, schedules the detail and security upload jobs and reveals
 * the users menu entry. With Bluetooth off, location denied or off, or a dropped link, connect is
 * enabled again and an error dialog names the cause.
 */
package app.pairing

import android.Manifest
import android.app.Activity
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.view.View
import app.registration.backend
import app.registration.dialogMessage
import app.registration.screen
import app.registration.startMain
import app.security2.ADDRESS
import app.security2.BLENAME
import app.security2.VehicleBleManager
import app.security2.idle
import io.reactivex.plugins.RxJavaPlugins
import it.belrolix.base.AppServices
import it.belrolix.base.feature.jobs.VehicleDetailsJobService
import it.belrolix.base.feature.jobs.VehicleSecurityJobService
import it.belrolix.base.feature.main.MainActivity
import it.hextech.stellantis.app.R
import it.hextech.stellantis.app.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scooter.Scooter

@RunWith(RobolectricTestRunner::class)
class VehicleSerialFragmentTest {
    @get:Rule val session = StandIns.session()
    private lateinit var activity: MainActivity
    private lateinit var scooter: Scooter
    private lateinit var uid: String
    private val connect get() = activity.screen.requireView().findViewById<View>(R.id.reg_man_button)

    @Before
    fun setUp() {
        scooter = StandIns.scooter(ADDRESS, BLENAME)
        activity = startMain("owner@pair.test") { uid = it }
        activity.navigator.openVehicleRegistration(AppServices.vehicleRepository.fetchSerials("SC000000001").blockingFirst()[0])
        idle()
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun pairingStoresTheVehicleAndItsSecurityAndShowsTheUsersEntry() {
        connect.performClick()
        idle()
        assertFalse(activity.screen is VehicleSerialFragment)
        val jobs = activity.getSystemService(JobScheduler::class.java)
        // Each job is looked up by the hash of its service class name and run by hand with its
        // stored extras.
        for (type in listOf(VehicleDetailsJobService::class.java, VehicleSecurityJobService::class.java)) { // as the system would
            val job = jobs.getPendingJob(type.name.hashCode())!!
            Robolectric.buildService(type).create().get()
                .onStartJob(StandIns.jobParameters(job.id, job.extras))
            idle()
        }
        val token = AppServices.accountPresenter.authToken
        val vehicle = backend().getVehicles(token).blockingFirst()[0]
        assertEquals(listOf("SC000000001", uid), listOf(vehicle.serial, vehicle.userId))
        val security = backend().getSecurity(token).blockingFirst()[0]
        // Codes are stored as zero-padded four-digit strings, and pwd1 and pwd8 match the
        // scooter's first and eighth passwords.
        assertEquals(listOf(scooter.passwords[0], scooter.passwords[7]).map { "%04d".format(it) }, listOf(security.pwd1, security.pwd8))

        // After pairing, the menu shows the users entry.
        activity.findViewById<View>(R.id.menu_icon).performClick()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.menu_utenti).visibility)
    }

    @Test
    fun failuresReEnableConnectAndShowTheirDialog() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        // Bluetooth off: connect disables itself and asks to enable Bluetooth, and cancelling that
        // request fails with the permission-denied message.
        adapter.setEnabled(false)
        connect.performClick()
        idle()
        assertFalse(connect.isEnabled)
        val enable = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.action)
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null)
        assertFailedWith(R.string.ble_perm_denied)

        adapter.setEnabled(true)
        // Location permissions denied: both results report denied, and connect fails with the
        // position message.
        app.denyPermissions(*location)
        connect.performClick()
        idle()
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertFailedWith(R.string.ble_position_denied)

        app.grantPermissions(*location)
        // Permissions granted, but with no bonded devices and the GPS provider off the click fails
        // with the location-settings message.
        adapter.setBondedDevices(emptySet())
        shadowOf(activity.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        connect.performClick()
        assertFailedWith(R.string.ble_setting_position_denied)

        // A new scooter at the same address lets the session come up. The loop runs main-looper
        // tasks one at a time, at most 100, until it does.
        scooter = StandIns.scooter(ADDRESS, BLENAME)
        connect.performClick()
        val ble = VehicleBleManager.getInstance()!!
        for (i in 0 until 100) if (!ble.isSessionActive()) shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(ble.isSessionActive())
        // A dropped link after the session is active fails with the connection error and leaves no
        // pending jobs.
        scooter.disconnect(true) // the link drops
        assertFailedWith(R.string.error_bt_connection)
        assertTrue(activity.getSystemService(JobScheduler::class.java).allPendingJobs.isEmpty())
    }

    /**
     * Every failure path must end with connect enabled again and the dialog showing the given
     * message.
     */
    private fun assertFailedWith(message: Int) {
        idle()
        assertTrue(connect.isEnabled)
        assertEquals(activity.getString(message), dialogMessage())
    }
}
