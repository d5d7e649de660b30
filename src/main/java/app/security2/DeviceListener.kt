package app.security2

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.support.v18.scanner.r_2

/**
 * Receives matched scan results, or a bonded device chosen without scanning.
 */
interface DeviceListener{
    fun onDevicesFound(devices: MutableList<r_2>)
    fun onDeviceSelected(device: BluetoothDevice)
}
