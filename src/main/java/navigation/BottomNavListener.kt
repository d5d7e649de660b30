/*
 * Maps each bottom bar entry to the MainActivity navigator's matching screen. Returning true lets
 * the bar mark the entry as selected; an unknown id returns false and leaves the selection
 * unchanged.
 */
package navigation

import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.belrolix.base.feature.main.MainActivity
import it.hextech.stellantis.app.R

/** Opens the screen of the selected bottom bar entry. */
class BottomNavListener(private val activity: MainActivity) : BottomNavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.bottom_nav_dash -> activity.navigator.showDashboard()
            R.id.bottom_nav_setting -> activity.navigator.showSettings()
            R.id.bottom_nav_storico -> activity.navigator.showHistory()
            else -> return false
        }
        return true
    }
}
