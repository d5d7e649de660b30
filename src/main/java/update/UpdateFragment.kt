/*
 * Inflates the update screen, whose check button asks the host activity for the firmware list,
 * passing true. onResume enables that button only while the activity reports an active scooter, so
 * its state is refreshed each time the screen returns.
 */
package update

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fragments.BaseFragment
import it.hextech.stellantis.app.R

/** Lets the user check for a newer firmware of the connected scooter. */
class UpdateFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_update, container, false)
        rootView.findViewById<View>(R.id.update_check_button).setOnClickListener { activity.checkFirmwareList(true) }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        rootView.findViewById<View>(R.id.update_check_button).isEnabled = activity.hasActiveScooter()
    }
}
