package ble

import android.bluetooth.BluetoothDevice

/**
 * Connection events of the BLE manager.
 */
interface ConnectionCallbacks {
    /** Service discovery ended; called when the required services are missing. */
    fun onServicesReady(dev: BluetoothDevice)
    /** The connection could not be made. */
    fun onDeviceError(dev: BluetoothDevice, reason: Int)
    fun onDeviceDisconnected(dev: BluetoothDevice, reason: Int)
}
