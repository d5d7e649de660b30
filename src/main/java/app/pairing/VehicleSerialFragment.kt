/*
 * Pairs a vehicle over Bluetooth LE for a given serial and saves it for the signed-in user. The
 * connect button stores the serial in the account presenter's vehicle data. It then gets the
 * shared VehicleBleManager with this fragment as its ScanCallbacks and starts scanning. Failure
 * callbacks re-enable the button, stop the animation and show a dialog or the location settings.
 * onAuthAccepted reads the stored serial back, saves the Vehicle, hands the manager's delegate to
 * the activity and navigates back. binding is lateinit, so any callback that touches it depends on
 * onCreateView having run first.
 */
package app.pairing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fragments.BaseFragment
import app.binding.FragmentBtConScreenBinding
import app.dialog.BleDialogs
import app.security2.ScanCallbacks
import app.security2.VehicleBleManager
import app.vehicle.VehicleStore
import com.google.firebase.auth.FirebaseAuth
import it.belrolix.base.AppServices
import it.belrolix.base.network.services.vehicle.model.Vehicle
import it.belrolix.base.network.services.vehicle.model.VehicleData
import it.belrolix.base.network.services.vehicle.model.VehicleSerial
import no.nordicsemi.android.support.v18.scanner.ScanResult

class VehicleSerialFragment(private var serial: VehicleSerial) : BaseFragment(), ScanCallbacks {

    companion object {

        fun newInstance(serial: VehicleSerial): VehicleSerialFragment {
            return VehicleSerialFragment(serial)
        }
    }

    lateinit var binding:FragmentBtConScreenBinding

    /**
     * Shared by the link, scan, connection-lost and no-device failures. It undoes what
     * onConnectClick set before showing the connection error.
     */
    private fun resetUi() {
        binding.regManButton.setEnabled(true)
        binding.animationView.cancelAnimation()
        BleDialogs.showConnectionError(activity)
    }

    private fun bindClickListeners() {
        binding.regManButton.setOnClickListener {
            onConnectClick(it)
        }
        binding.closeButton.setOnClickListener {
            onCancelClick(it)
        }
    }

    private fun onConnectClick(v: View) {
        binding.regManButton.setEnabled(false)
        binding.animationView.playAnimation()

        // Creates an empty VehicleData when none exists, so the serial assignment below has an
        // object to write to.
        if (AppServices.accountPresenter.getVehicleData() == null) {
            AppServices.accountPresenter.setVehicleData(VehicleData())
        }

        // onAuthAccepted later reads this serial back to save the vehicle.
        AppServices.accountPresenter.getVehicleData().serial= getSerial()

        // Passing this makes the fragment receive the scan callbacks. The button stays disabled
        // until one of those callbacks re-enables it.
        val manager = VehicleBleManager.getOrCreate(activity, this)
        manager.scanAndConnect()
    }

    /**
     * Disconnects any existing manager and points its delegate back at the activity before going
     * back, so later BLE events go to the activity.
     */
    private fun onCancelClick(v: View) {
        val manager = VehicleBleManager.getInstance()
        manager?.disconnectDevice()
        manager?.delegate = activity
        activity.getNavigator().goBack()
    }

    fun getSerial(): VehicleSerial = serial

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentBtConScreenBinding.inflate(layoutInflater)
        rootView = binding.root
        bindClickListeners()
        return rootView
    }

    override fun isBackEnabled(): Boolean {
        return true
    }

    override fun onBluetoothDisabled() {
        binding.regManButton.setEnabled(true)
        binding.animationView.cancelAnimation()
        BleDialogs.showPermissionDenied(activity)
    }

    override fun onDeviceFound(device: ScanResult) {

    }

    override fun onLinkFailed() {
        resetUi()
    }

    override fun onScanFailed(errorCode: Int) {
        resetUi()
    }

    override fun onConnectionLost() {
        resetUi()
    }

    override fun onNoDeviceFound() {
        resetUi()
    }

    override fun onAuthAccepted() {

        val user = FirebaseAuth.getInstance().currentUser
        // Without a signed-in user nothing is saved and the activity logs out.
        if (user == null) {
            activity.logout()
            return
        }
        // Both the vehicle data and its serial must be present. Otherwise the code only navigates
        // back: it saves nothing, does not reset the button or animation, and leaves the manager's
        // delegate unchanged.
        if (AppServices.accountPresenter.getVehicleData() != null && AppServices.accountPresenter.getVehicleData()?.serial != null){
            val serialData = AppServices.accountPresenter.getVehicleData().serial
            // The Vehicle pairs the inner serial value with the Firebase uid.
            VehicleStore.save(Vehicle(serialData.serial, user.uid), requireContext())
            binding.regManButton.setEnabled(true)
            binding.animationView.cancelAnimation()

            val manager = VehicleBleManager.getInstance()
            manager?.delegate = activity
            activity.showScooterMenu()
            activity.getNavigator().goBack()

        } else {
            activity.getNavigator().goBack()
        }
    }

    override fun onRevisionsRead() {

    }

    override fun onPermissionDenied() {
        binding.regManButton.setEnabled(true)
        binding.animationView.cancelAnimation()
        BleDialogs.showPositionDenied(activity)
    }

    /**
     * A disabled GPS asks the activity to prompt for location settings instead of showing a
     * dialog.
     */
    override fun onGpsDisabled() {
        binding.regManButton.setEnabled(true)
        binding.animationView.cancelAnimation()
        activity.promptLocationSettings()
    }

}
