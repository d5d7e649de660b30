/*
 * Runs a Bluetooth firmware update: onCreate reads the firmware extra, registers the DFU progress
 * listener and calls startDfu, which arms a 20-second timeout and sends a command through the
 * vehicle BLE manager. The first found device clears the timeout flag, decodes the Base64 archive
 * into a temp zip and starts DfuService. Progress, completion and errors come back through the
 * listener. Outcomes that arrive before the first onResume are kept in pending flags, and onResume
 * replays them and cancels the DFU notification. onDestroy unregisters the listener and deletes
 * the temp archive.
 */
package it.belrolix.base.feature.ota

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.annotation.RequiresApi
import androidx.core.net.toUri
import androidx.core.view.isVisible

import app.binding.ActivityOtaBinding

import app.dialog.BleDialogs

import app.security2.ScanCallbacks
import app.security2.VehicleBleManager

import app.startup.BaseActivity

import it.hextech.stellantis.app.R
import it.belrolix.base.network.services.vehicle.model.VehicleFirmware

import java.io.File
import java.io.FileOutputStream
import java.util.Base64

import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import no.nordicsemi.android.support.v18.scanner.ScanResult

class OtaActivity : BaseActivity(), ScanCallbacks {

    private val binding: ActivityOtaBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityOtaBinding.inflate(layoutInflater)
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while waiting for a scan result; the 20-second timeout shows the error only if this is
     * still set.
     */
    private var dfuInProgress = false
    /**
     * Stops repeated scan results from starting a second DFU; showErrorState and finishWithSuccess
     * clear it.
     */
    private var dfuRequested = false
    /**
     * Set in onResume and never reset here, so after the first resume the listener always takes
     * its resumed branches.
     */
    private var resumed = false
    /**
     * Outcomes seen before the first resume; onResume acts on them and then clears both.
     */
    private var pendingFinish = false
    private var pendingError: String? = null

    private val dfuProgressListener: DfuProgressListener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String) {}
        override fun onDeviceDisconnecting(deviceAddress: String) {}
        override fun onDfuProcessStarting(deviceAddress: String) {}
        override fun onEnablingDfuMode(deviceAddress: String) {}
        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int,
        ) {
            // The percent fills the ota_progress placeholder, so 42 is shown in place of it.
            binding.description.text = getString(R.string.ota_progress, percent)
        }

        override fun onFirmwareValidating(deviceAddress: String) {}

        override fun onDfuAborted(deviceAddress: String) {
            // The error state and the notification cancel both run 200 ms later on the main
            // looper.
            handler.postDelayed({
                this@OtaActivity.showErrorState()
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                // The DFU notification is cancelled on every terminal path and again in onResume.
                notificationManager.cancel(DfuBaseService.NOTIFICATION_ID)
            }, 200)
        }

        override fun onDfuCompleted(deviceAddress: String) {
            // Before the first resume, pendingFinish is recorded for onResume and
            // finishWithSuccess is also called at once.
            if (resumed) {
                handler.postDelayed({
                    this@OtaActivity.finishWithSuccess()
                    val notificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                    notificationManager.cancel(DfuBaseService.NOTIFICATION_ID)
                }, 200)
            } else {
                pendingFinish = true
                finishWithSuccess()
            }
        }

        // When not resumed, only whether pendingError is non-null is checked later; the message
        // text is not shown.
        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String) {
            if (resumed) {
                showErrorState()
                handler.postDelayed({
                    val notificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                    notificationManager.cancel(DfuBaseService.NOTIFICATION_ID)
                }, 200)
            } else {
                pendingError = message
                showErrorState()
            }
        }
    }

    /**
     * Clears the request guard and pairing mode, stops the animation and leaves only the close
     * button, which cancels with RESULT_CANCELED.
     */
    private fun showErrorState() {
        dfuRequested = false
        myBleManager.pairingMode = false
        binding.animationView.clearAnimation()
        binding.warning.isVisible = false
        binding.description.text = getString(R.string.error_ota)
        binding.closeButton.isVisible = true
    }

    private fun setupCancelButton() {
        binding.closeButton.setOnClickListener {
            setResult(Activity.RESULT_CANCELED, null)
            finish()
        }
    }

    private fun finishWithSuccess() {
        dfuRequested = false
        myBleManager.pairingMode = false
        setResult(Activity.RESULT_OK, null)
        finish()
    }

    override fun onBackPressed() {
        // prevent back button
    }

    /**
     * The scan ended without a device, so the timeout flag is cleared and the error shown.
     */
    override fun onNoDeviceFound() {
        dfuInProgress = false
        showErrorState()
    }

    override fun onAuthAccepted() {}
    override fun onRevisionsRead() {}

    override fun onScanFailed(errorCode: Int) {
        dfuInProgress = false
        showErrorState()
    }

    /**
     * A lost link restarts pairing rather than ending the update.
     */
    override fun onConnectionLost() {
        myBleManager.startPairing()
    }

    override fun onLinkFailed() {}

    /**
     * The timeout runnable reaches myBleManager through showErrorState; that field is assigned
     * just below, long before the 20000 ms delay elapses.
     */
    private fun startDfu() {
        dfuInProgress = true
        // timeout after 20 seconds
        handler.postDelayed({
            if (dfuInProgress) {
                showErrorState()
            }
        }, 20000)

        myBleManager = VehicleBleManager.getOrCreate(this, this)
        binding.warning.isVisible = true
        binding.closeButton.isVisible = false
        binding.animationView.playAnimation()
        myBleManager.sendCommand()
    }

    /**
     * Set in onDeviceFound; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var selectedDevice: BluetoothDevice
    // The archive of this update, deleted when the screen goes
    private var firmwareFile: File? = null

    lateinit var myBleManager: VehicleBleManager
    override fun onBluetoothDisabled() {
        showErrorState()
        BleDialogs.showPermissionDenied(this@OtaActivity)
    }

    override fun onPermissionDenied() {
        showErrorState()
        BleDialogs.showPositionDenied(this@OtaActivity)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onDeviceFound(device: ScanResult) {
        dfuInProgress = false // we got a response, stop timeout
        // Only the first result starts DFU; later ones return until an error or success clears
        // dfuRequested.
        if (dfuRequested) return
        dfuRequested = true
        selectedDevice = device.device
        // The initiator targets the scanned address, drops the bond, turns off packet receipt
        // notifications and sets a 400 ms prepare-object delay.
        val starter = DfuServiceInitiator(selectedDevice.address)
            .setDeviceName(selectedDevice.name)
            .setKeepBond(false)
            .setForceDfu(false)
            .setPacketsReceiptNotificationsEnabled(false)
            .setPacketsReceiptNotificationsValue(DfuServiceInitiator.DEFAULT_PRN_VALUE)
            .setPrepareDataObjectDelay(400L)
            .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)

        // firmware.content must be Base64; invalid input ends in the error state.
        val content = try { Base64.getDecoder().decode(firmware.content) } catch (e: IllegalArgumentException) { return showErrorState() }
        // With a null directory the file goes to the default temp directory; its reference is kept
        // so onDestroy can delete it.
        val tempFile = File.createTempFile("dfu", ".zip", null)
        firmwareFile = tempFile
        FileOutputStream(tempFile).write(content)
        val selectedFileUri = tempFile.toUri()
        starter.setZip(selectedFileUri, null)
        // DfuService performs the transfer, and its events reach dfuProgressListener.
        starter.start(this@OtaActivity, DfuService::class.java)
    }

    override fun onGpsDisabled() {
        showErrorState()
        promptLocationSettings()
    }

    lateinit var firmware: VehicleFirmware

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Registered before startDfu can trigger any DFU, and unregistered in onDestroy.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener)

        // A missing extras bundle throws at the !! and a value of another type throws at the cast.
        firmware =
            intent.extras!!.get(firmwareExtraKey) as VehicleFirmware
        setupCancelButton()
        startDfu()
    }

    override fun onDestroy() {
        super.onDestroy()
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener)
        firmwareFile?.delete()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // finishWithSuccess runs again here even though onDfuCompleted already called it.
        if (pendingFinish) {
            finishWithSuccess()
        }
        if (pendingError != null) {
            showErrorState()
        }
        if (pendingFinish || pendingError != null) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            notificationManager.cancel(DfuBaseService.NOTIFICATION_ID)
            pendingFinish = false
            pendingError = null
        }
    }

    companion object {
        /**
         * Intent extra key under which callers pass the VehicleFirmware.
         */
        val firmwareExtraKey = "EXTRA_FIRMWARE"
    }
}
