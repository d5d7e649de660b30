/*
 * Status callbacks; BluetoothScanner calls onBluetoothDisabled, onPermissionDenied, onGpsDisabled,
 * onNoDeviceFound and onScanFailed, not the others.
 */
package app.security2

import no.nordicsemi.android.support.v18.scanner.ScanResult

interface ScanCallbacks{
    fun onBluetoothDisabled()

    fun onAuthAccepted()
    fun onRevisionsRead()
    fun onPermissionDenied()
    fun onDeviceFound(result: ScanResult)
    fun onGpsDisabled()
    fun onNoDeviceFound()
    fun onScanFailed(errorCode: Int)

    fun onConnectionLost()
    fun onLinkFailed()
}
