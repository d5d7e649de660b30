/*
 * Receives matching batch results, or a bonded device picked without scanning.
 */
package app.security2

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.support.v18.scanner.ScanResult

interface DeviceListener{
    fun onDevicesFound(devices: List<ScanResult>)
    fun onDeviceSelected(device: BluetoothDevice)
}
