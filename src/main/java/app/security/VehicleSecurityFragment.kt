/*
 * Shows the signed-in user and the vehicle's security email slots 2 to 8, each either with its
 * address and a delete button or with an add button. Every onResume re-reads the Firebase user and
 * the vehicle data cached on AppServices.accountPresenter, so returning to this screen redraws the
 * slots. Deleting goes through a confirmation dialog to VehicleSecurityPresenter.removeEmail. On
 * success that calls back confirmDelete, which syncs the slot over BLE and reloads the list after
 * the success dialog.
 */
package app.security

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fragments.BaseFragment
import app.binding.UserListBinding
import app.dialog.AppDialogs
import app.dialog.UserDialogs
import app.security2.VehicleBleManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import it.belrolix.base.AppServices
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity

class VehicleSecurityFragment : BaseFragment() {

    /**
     * Set in onCreateView; any access before that throws UninitializedPropertyAccessException.
     */
    lateinit var binding: UserListBinding
    /**
     * Created with this fragment as its view, so the presenter can call showLoading, showError and
     * confirmDelete back on it.
     */
    lateinit var presenter: VehicleSecurityPresenter


    companion object {
        fun newInstance(): VehicleSecurityFragment {
            return VehicleSecurityFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated from the fragment's own layoutInflater, not the passed inflater, and without
        // attaching to container.
        binding = UserListBinding.inflate(layoutInflater)
        presenter = VehicleSecurityPresenter(this)

        // rootView is inherited state and is non-null after this assignment, which the !! on
        // return relies on.
        rootView = binding.getRoot()
        // Bound once per created view, so a recreated view gets fresh listeners.
        setClickListeners()

        // Inflate the layout for this fragment
        return rootView!!
    }

    override fun onResume() {
        super.onResume()

        // The user is looked up on every resume rather than cached, so a sign-out elsewhere is
        // noticed here.
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            // Returning right after logout keeps the profile and slots from being filled for no
            // user.
            activity.logout();
            return;
        }
        showUserProfile(user)

        // Runs after the profile so the header is filled even when missing security data closes
        // the screen.
        loadVehicleSecurity()
    }

    override fun isBackEnabled(): Boolean {
        return true
    }

    /**
     * Uses only the in-memory vehicleData. With no data or no security object, the screen is
     * closed through back navigation instead of showing empty slots.
     */
    private fun loadVehicleSecurity() {
        val data = AppServices.accountPresenter.vehicleData
        val security = data?.security
        if (security == null) {
            activity.onBackPressed()
            return
        }
        showEmails(security)
    }

    /**
     * Each slot 2 to 8 follows one rule: a non-null address shows its text and delete button and
     * hides add, while null shows only add. An empty string counts as an address, so it shows a
     * blank entry with delete. Slot 1 is not on this screen.
     */
    private fun showEmails(security: VehicleSecurity) {
        if (security.email2 != null) {
            binding.email2Text.visibility = View.VISIBLE
            binding.addEmail2Button.visibility = View.GONE

            binding.deleteEmail2Button.visibility = View.VISIBLE
            binding.email2Text.text = security.email2
        } else {
            binding.email2Text.visibility = View.GONE
            binding.addEmail2Button.visibility = View.VISIBLE

            binding.deleteEmail2Button.visibility = View.GONE
        }

        if (security.email3 != null) {
            binding.email3Text.visibility = View.VISIBLE
            binding.addEmail3Button.visibility = View.GONE

            binding.deleteEmail3Button.visibility = View.VISIBLE
            binding.email3Text.text = security.email3
        } else {
            binding.email3Text.visibility = View.GONE
            binding.addEmail3Button.visibility = View.VISIBLE

            binding.deleteEmail3Button.visibility = View.GONE
        }

        if (security.email4 != null) {
            binding.email4Text.visibility = View.VISIBLE
            binding.addEmail4Button.visibility = View.GONE

            binding.deleteEmail4Button.visibility = View.VISIBLE
            binding.email4Text.text = security.email4
        } else {
            binding.email4Text.visibility = View.GONE
            binding.addEmail4Button.visibility = View.VISIBLE

            binding.deleteEmail4Button.visibility = View.GONE
        }

        if (security.email5 != null) {
            binding.email5Text.visibility = View.VISIBLE
            binding.addEmail5Button.visibility = View.GONE

            binding.deleteEmail5Button.visibility = View.VISIBLE
            binding.email5Text.text = security.email5
        } else {
            binding.email5Text.visibility = View.GONE
            binding.addEmail5Button.visibility = View.VISIBLE

            binding.deleteEmail5Button.visibility = View.GONE
        }

        if (security.email6 != null) {
            binding.email6Text.visibility = View.VISIBLE
            binding.addEmail6Button.visibility = View.GONE

            binding.deleteEmail6Button.visibility = View.VISIBLE
            binding.email6Text.text = security.email6
        } else {
            binding.email6Text.visibility = View.GONE
            binding.addEmail6Button.visibility = View.VISIBLE

            binding.deleteEmail6Button.visibility = View.GONE
        }

        if (security.email7 != null) {
            binding.email7Text.visibility = View.VISIBLE
            binding.addEmail7Button.visibility = View.GONE

            binding.deleteEmail7Button.visibility = View.VISIBLE
            binding.email7Text.text = security.email7
        } else {
            binding.email7Text.visibility = View.GONE
            binding.addEmail7Button.visibility = View.VISIBLE

            binding.deleteEmail7Button.visibility = View.GONE
        }

        if (security.email8 != null) {
            binding.email8Text.visibility = View.VISIBLE
            binding.addEmail8Button.visibility = View.GONE

            binding.deleteEmail8Button.visibility = View.VISIBLE
            binding.email8Text.text = security.email8
        } else {
            binding.email8Text.visibility = View.GONE
            binding.addEmail8Button.visibility = View.VISIBLE

            binding.deleteEmail8Button.visibility = View.GONE
        }
    }

    private fun showUserProfile(user: FirebaseUser) {
        // INVISIBLE rather than GONE keeps the header lines' space, so the layout does not shift
        // when a name or email is missing.
        if (user.displayName != null) {
            binding.userPrimaryText.text = user.displayName
            binding.userPrimaryText.visibility = View.VISIBLE
        } else {
            binding.userPrimaryText.visibility = View.INVISIBLE
        }

        if (user.email != null) {
            binding.userSecondaryText.text = user.email
            binding.userSecondaryText.visibility = View.VISIBLE
        } else {
            binding.userSecondaryText.visibility = View.INVISIBLE
        }
    }

    /**
     * The slot number in each listener must match its button; it is the number removeEmail and
     * openEmailEditor receive.
     */
    private fun setClickListeners() {
        // The delete runs only from the listener given to the confirmation dialog; the button
        // click itself changes nothing.
        binding.deleteEmail2Button.setOnClickListener { view ->
            UserDialogs.showDeleteUserConfirm(activity, DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                presenter.removeEmail(2)
            })
        }
        binding.deleteEmail3Button.setOnClickListener { view ->
            UserDialogs.showDeleteUserConfirm(activity, DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                presenter.removeEmail(3)
            })
        }
        binding.deleteEmail4Button.setOnClickListener { view ->
            UserDialogs.showDeleteUserConfirm(activity, DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                presenter.removeEmail(4)
            })
        }
        binding.deleteEmail5Button.setOnClickListener { view ->
            UserDialogs.showDeleteUserConfirm(activity, DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                presenter.removeEmail(5)
            })
        }
        binding.deleteEmail6Button.setOnClickListener { view ->
            UserDialogs.showDeleteUserConfirm(activity, DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                presenter.removeEmail(6)
            })
        }
        binding.deleteEmail7Button.setOnClickListener { view ->
            UserDialogs.showDeleteUserConfirm(activity, DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                presenter.removeEmail(7)
            })
        }
        binding.deleteEmail8Button.setOnClickListener { view ->
            UserDialogs.showDeleteUserConfirm(activity, DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                presenter.removeEmail(8)
            })
        }
        // Adding goes straight to the editor for that slot without the presenter; the slots are
        // redrawn on the next onResume.
        binding.addEmail2Button.setOnClickListener { view ->
            activity.navigator.openEmailEditor(2)
        }
        binding.addEmail3Button.setOnClickListener { view ->
            activity.navigator.openEmailEditor(3)
        }
        binding.addEmail4Button.setOnClickListener { view ->
            activity.navigator.openEmailEditor(4)
        }
        binding.addEmail5Button.setOnClickListener { view ->
            activity.navigator.openEmailEditor(5)
        }
        binding.addEmail6Button.setOnClickListener { view ->
            activity.navigator.openEmailEditor(6)
        }
        binding.addEmail7Button.setOnClickListener { view ->
            activity.navigator.openEmailEditor(7)
        }
        binding.addEmail8Button.setOnClickListener { view ->
            activity.navigator.openEmailEditor(8)
        }
    }

    /**
     * Called by VehicleSecurityPresenter only after the server accepted the cleared slot and the
     * cache holds the new security object.
     */
    fun confirmDelete(slot: Int) {
        // The scooter frees the slot too; with the link down, syncSavedCode keeps it for the next connection
        VehicleBleManager.getInstance()?.syncSavedCode(slot)
        // The list is reloaded only when the success dialog's listener fires, and it reads the
        // updated cache.
        AppDialogs.showSuccess(activity, DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
            loadVehicleSecurity()
        })
    }

}
