package navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.driving.DrivingModeFragment
import app.legal.TermsFragment
import app.pairing.VehicleSerialFragment
import app.registration.ManualSerialFragment
import app.registration.ScooterRegistrationFragment
import app.security.AddUserFragment
import app.security.VehicleSecurityFragment
import app.vehicle.security.SecurityFragment
import codeentry.CodeInputFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import fragments.BaseFragment
import it.belrolix.base.feature.main.MainActivity
import it.belrolix.base.network.services.vehicle.model.VehicleSerial
import it.hextech.stellantis.app.R
import update.UpdateFragment

/**
 * Shows the main screens in main_container, tagged by class name. The bottom bar's screens
 * replace each other, Settings and Unlock code above the dashboard, so that back returns to it;
 * the others go on the back stack and goBack returns from them.
 */
class MainNavigator(private val activity: MainActivity) {

    init {
        // Back to the dashboard: the bottom bar's selected entry follows.
        activity.supportFragmentManager.addOnBackStackChangedListener {
            if (activity.supportFragmentManager.findFragmentById(R.id.main_container) is DrivingModeFragment)
                activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.findItem(R.id.bottom_nav_dash).isChecked = true
        }
    }

    fun showDashboard() = show(DrivingModeFragment.createFragment(), false)

    fun showSettings() = show(SecurityFragment.create(), true, true)

    fun showHistory() = show(CodeInputFragment.newInstance(), true, true)

    fun showInfo() = show(UpdateFragment(), true)

    fun showLegal(privacy: Boolean, terms: Boolean) = show(TermsFragment.newInstance(privacy, terms), true)

    fun showScooter() = show(ScooterRegistrationFragment.newInstance(), true)

    fun showUsers() = show(VehicleSecurityFragment.newInstance(), true)

    fun openEmailEditor(slot: Int) = show(AddUserFragment.newInstance(slot), true)

    fun openManualRegistration() = show(ManualSerialFragment.newInstance(), true)

    fun openVehicleRegistration(serial: VehicleSerial) = show(VehicleSerialFragment.newInstance(serial), true)

    fun goBack() {
        activity.supportFragmentManager.popBackStack()
    }

    private fun show(fragment: Fragment, stacked: Boolean, bottom: Boolean = !stacked) {
        val manager = activity.supportFragmentManager
        manager.executePendingTransactions()
        val current = manager.findFragmentById(R.id.main_container)
        // Selecting the bottom entry of the screen already shown changes nothing.
        if (bottom && current?.javaClass == fragment.javaClass) return
        (current as? BaseFragment)?.onHide()
        if (bottom) manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val transaction = manager.beginTransaction()
            .replace(R.id.main_container, fragment, fragment.javaClass.name)
        if (stacked) transaction.addToBackStack(null)
        transaction.commit()
    }
}
