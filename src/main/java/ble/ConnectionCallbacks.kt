package ble

import android.bluetooth.BluetoothDevice

/**
 * Connection events of the BLE manager.
 */
interface ConnectionCallbacks {
    /** Service discovery ended without the required services. */
    fun onDeviceNotSupported(dev: BluetoothDevice)
    /** The connection could not be made. */
    fun onDeviceError(dev: BluetoothDevice, reason: Int)
    fun onDeviceDisconnected(dev: BluetoothDevice, reason: Int)
}
