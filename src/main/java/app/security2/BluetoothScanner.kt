/*
 * Finds the vehicle's Bluetooth LE device. checkAndScan first makes sure the adapter is on and the
 * location permissions are granted; if either is missing it requests it, and the result comes back
 * into checkAndScan. startScan then returns a bonded device directly outside DFU mode, or it needs
 * GPS, starts a batched scan and posts a timeout. The first batch stops the scan and reports
 * either matching results to deviceListener or onNoDeviceFound to listener. isDfuMode carries the
 * mode across the permission request and the batch callback.
 */
package app.security2

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.startup.BaseActivity
import it.belrolix.base.AppServices
import java.util.UUID
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

class BluetoothScanner(
    val activity: BaseActivity,
    var listener: ScanCallbacks?,
    var deviceListener: DeviceListener?
) {
    // --- Factory ---
    companion object {

        /**
         * The one shared scanner, which holds its activity until getOrCreate replaces it.
         */
        private var instance: BluetoothScanner? = null

        // --- Costanti ---

        private var permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,

        )

        // --- Metodi di accesso globale ---
        fun getInstance(): BluetoothScanner? = instance

        /**
         * The scanner keeps the activity it was made with until that activity is destroyed; the
         * next call then makes a new scanner for its own activity. Other calls only replace the two
         * listeners.
         */
        fun getOrCreate(
            activity: BaseActivity,
            listener: ScanCallbacks?,
            deviceListener: DeviceListener?
        ): BluetoothScanner {
            if (instance == null || instance!!.activity.isDestroyed)
                instance = BluetoothScanner(activity, listener, deviceListener)

            // A null argument clears the earlier listener, so later callbacks of a running scan go
            // nowhere.
            instance!!.listener = listener
            instance!!.deviceListener = deviceListener
            return instance!!
        }
    }

    private val bluetoothAdapter: BluetoothAdapter by lazy {
        (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
    /**
     * True selects the two DFU names and an unfiltered scan; it is reset to false after every
     * batch and on permission denial.
     */
    var isDfuMode = false
    /**
     * Set only by startScan after the scan starts and cleared only by stopScan.
     */
    var isScanning = false
        private set

    /**
     * If no batch arrives in this time, the scan is stopped without calling either listener.
     */
    private val scanTimeoutMs = 5_000L
    private val handler = Handler(Looper.getMainLooper())

    private val scanCallback = object : ScanCallback() {
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // Stopping first cancels the timeout and clears isScanning, so a listener may call
            // checkAndScan again from its callback.
            stopScan()

            val devices = mutableListOf<ScanResult>()
            val serial = AppServices.getVehicle().serial?.blename

            if (results.isNotEmpty()) {
                // Keeps only the first result advertising either name, ignoring case; for names
                // [A, "DFUTARG", "500iridefwu"] only the second is kept.
                if (isDfuMode) {
                    for (result in results) {
                        if (result.scanRecord != null) {
                            val deviceName = result.scanRecord!!.deviceName
                            // A null advertised name never matches.
                            if (deviceName.equals("dfutarg", ignoreCase = true) ||
                                deviceName.equals("500IrideFWU", ignoreCase = true)
                            ) {
                                devices.add(result)
                                break
                            }
                        }
                    }
                } else {
                    // With a known name, only the first result advertising exactly that name,
                    // ignoring case, is kept.
                    if (serial != null) {
                        for (result in results) {
                            if (result.scanRecord != null) {
                                val deviceName = result.scanRecord!!.deviceName
                                if (deviceName.equals(serial, ignoreCase = true)) {

                                    devices.add(result)

                                    break
                                }
                            }
                        }
                    } else {
                        // Se serial è null, aggiungiamo tutti i dispositivi
                        devices.addAll(results)
                    }
                }
            }



            // An empty batch, or one with no match, goes to onNoDeviceFound.
            if (devices.size==0) {
                listener?.onNoDeviceFound()
            } else {
                deviceListener?.onDevicesFound(devices)
            }

            isDfuMode = false
        }
        override fun onScanFailed(errorCode: Int) {
            // The failed scan ends here, so a retry can start another at once.
            stopScan()
            listener?.onScanFailed(errorCode)
        }
        // Single results are ignored; with a report delay set, results arrive through
        // onBatchScanResults.
        override fun onScanResult(callbackType: Int, result: ScanResult) {

        }
    }

    /**
     * Registered while the scanner is built, so AndroidX needs the activity to be not yet started
     * at that point.
     */
    private val permissionLauncher =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            onPermissionsResult(permissions)
        }

    /**
     * True only if every entry is granted.
     */
    private fun hasPermissions(context: Context, perms: Array<String>): Boolean =
        perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    private fun hasLocationPermissions(): Boolean = hasPermissions(activity, permissions)

    /**
     * Any denied entry counts as a refusal.
     */
    private fun onPermissionsResult(permissions: Map<String, Boolean>) {
        val allGranted = permissions.all { it.value }
        if (allGranted) {
            // Uses the mode saved by checkAndScan before launching, and checks the adapter and
            // permissions again.
            checkAndScan(isDfuMode)
        } else {
            isDfuMode = false
            listener?.onPermissionDenied()
        }
    }

    /**
     * The mode travels in the result callback instead of isDfuMode.
     */
    private fun requestEnableBluetooth(dfuMode: Boolean) {
        if (!bluetoothAdapter.isEnabled) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            activity.activityResultLauncher.launch(intent) { result ->
                onEnableBluetoothResult(dfuMode, result)
            }
        }
    }

    private fun onEnableBluetoothResult(dfuMode: Boolean, result: ActivityResult) {
        // Any result but RESULT_OK, including a cancel, is reported as Bluetooth disabled.
        if (result.resultCode != Activity.RESULT_OK) {
            listener?.onBluetoothDisabled()
        } else {
            checkAndScan(dfuMode)
        }
    }

    private fun startScan(dfuMode: Boolean) {
        // Outside DFU mode, this runs before the isScanning and GPS checks.
        val pairedDevices = bluetoothAdapter.bondedDevices
        if (!dfuMode && pairedDevices.size > 0) {
            val serial = AppServices.getVehicle().serial?.blename
            if (serial != null) {
                // The first bonded device with the vehicle's name, ignoring case, is selected
                // without scanning, even when it is out of range; the return leaves startScan.
                pairedDevices.filter { it.name.equals(serial, ignoreCase = true) }.forEach {
                    val device = bluetoothAdapter.getRemoteDevice(it.address)
                    deviceListener?.onDeviceSelected(device)

                    return
                }
            }
        }

        // A call during a running scan does nothing and calls back nothing.
        if (isScanning) return

        // Only the GPS provider counts, so a device using network location only is treated as GPS
        // off.
        if (!isGpsEnabled()) {
            listener?.onGpsDisabled()
            return
        }

        isDfuMode = dfuMode
        val bleScanner = BluetoothLeScannerCompat.getScanner()
        // Batches are reported about every 1000 ms, so the first batch normally comes well before
        // the timeout.
        val settings = ScanSettings.Builder()
            .setLegacy(false)
            .setUseHardwareBatchingIfSupported(false)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(1000L)
            .build()

        val filters = mutableListOf<ScanFilter>()
        // A DFU scan has no filter; otherwise only devices advertising this service UUID are
        // reported.
        if (!dfuMode) {
            val discoveryUUID = ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")
            val filter = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")), discoveryUUID)
                .build()
            filters.add(filter)
        }

        bleScanner.startScan(filters, settings, scanCallback)
        // Set after startScan, so an exception from it leaves the flag false.
        isScanning = true

        // stopScan takes it back, so it can end only the scan that posted it.
        handler.postDelayed({
            onScanTimeout()
        }, scanTimeoutMs)
    }
    private fun onScanTimeout() {
        if (isScanning) stopScan()
    }

    private fun stopScan() {
        if (isScanning) {
            val bleScanner = BluetoothLeScannerCompat.getScanner()
            bleScanner.stopScan(scanCallback)
            isScanning = false
            // Clears every pending post on this handler, which here is only the timeout.
            handler.removeCallbacksAndMessages(null)
        }
    }

    fun isGpsEnabled(): Boolean {
        // A missing location service counts as GPS off.
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        return locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
    }

    /**
     * Adapter, then permissions, then scan: each asynchronous branch returns here, so the checks
     * repeat until all pass or a listener is told why not.
     */
    public fun checkAndScan(dfuMode: Boolean) {
        when {
            !bluetoothAdapter.isEnabled -> requestEnableBluetooth(dfuMode)
            !hasLocationPermissions() -> {
                // Saved because the permission callback receives no mode.
                isDfuMode = dfuMode
                permissionLauncher.launch(permissions)
            }
            else -> startScan(dfuMode)
        }
    }

}
