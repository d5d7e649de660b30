package app.security2

import android.bluetooth.BluetoothDevice

/**
 * True while the BLE manager is still linked to this device: the link is then dropped first and
 * the GATT callback's s2 connects it again.
 */
object DeviceFilter {
    fun isLinked(device: BluetoothDevice): Boolean {
        val manager = VehicleBleManager.getInstance() ?: return false
        return manager.isSessionActive() && manager.bluetoothDevice == device
    }
}
