/*
 * Lets a listener follow a device's bond with the BLE manager, from the request through success,
 * loss or failure.
 */
package ble

import android.bluetooth.BluetoothDevice

/**
 * Bonding events of the BLE manager.
 */
interface BondCallbacks {
    fun onBondRequested(dev: BluetoothDevice)
    fun onBondingStarted(dev: BluetoothDevice)
    fun onBonded(dev: BluetoothDevice)
    fun onBondLost(dev: BluetoothDevice)
    fun onBondFailed(dev: BluetoothDevice)
    fun onBondNone(dev: BluetoothDevice)
}
