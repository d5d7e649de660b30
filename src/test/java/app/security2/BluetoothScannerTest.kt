/*
 * Exercises BluetoothScanner's checks and results through Robolectric's Bluetooth, permission and
 * location shadows. One dynamic proxy stands as both ScanCallbacks and DeviceListener, logging
 * each callback name into calls and each reported address into found. checkAndScan asks for
 * Bluetooth, then location, then checks GPS; only after that does it use a bonded scooter or run
 * an LE scan. Tests answer each prompt through the shadow activity and idle the main looper so
 * timeouts fire. The scooter from StandIns at ADDRESS and a signed-in user with a vehicle are set
 * up before each test and forgotten after it.
 */
package app.security2

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import it.belrolix.base.feature.main.MainActivity
import java.lang.reflect.Proxy
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import it.hextech.stellantis.app.StandIns
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import scooter.Scooter

@RunWith(RobolectricTestRunner::class)
class BluetoothScannerTest {
    /**
     * Callback method names in the order they arrived, over both interfaces.
     */
    private val calls = mutableListOf<String>()
    private val found = mutableListOf<String>()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var scooter: Scooter
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    /** Records the scanner's reports and the addresses handed over. */
    private val recorder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ScanCallbacks::class.java, DeviceListener::class.java)) { _, m, args ->
        calls += m.name
        // Only the first argument is read: a device adds its address, and a list of ScanResult
        // adds each result's address in order.
        when (val a = args?.firstOrNull()) {
            is BluetoothDevice -> found += a.address
            is List<*> -> a.forEach { found += (it as ScanResult).device.address }
        }
        // null answers every call, so only the order and the addresses are checked.
        null
    }

    /**
     * Passes the recorder as both listeners, tied to the current activity.
     */
    private fun scanner() = BluetoothScanner.getOrCreate(activity, recorder as ScanCallbacks, recorder as DeviceListener)

    /**
     * Robolectric shows a runtime permission request as an activity started for a result; this
     * answers it with fine then coarse location and the given results in that order.
     */
    private fun answerPermissions(vararg results: Int) {
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    /**
     * Shadow of the LE scanner, used to see whether any scan callback is still registered.
     */
    private val le get() = shadowOf(adapter.bluetoothLeScanner)

    @Before
    fun setUp() {
        StandIns.forget()
        scooter = StandIns.scooter(ADDRESS, BLENAME)
        // A vehicle without a security record is enough for MainActivity to look for the scooter.
        signedInWithVehicle { null }
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = main.get()
    }

    @After
    fun tearDown() = StandIns.forget()

    @Test
    fun scanFindsTheUnbondedScooterByItsAdvertisedNameAndTheSessionStarts() {
        // With nothing bonded, the scooter can only be found by scanning for its advertised name.
        shadowOf(adapter).setBondedDevices(emptySet())
        bluetoothOn(activity)
        // One second lets the scan report the scooter and MainActivity start the session.
        idle(1000)
        val ble = VehicleBleManager.getInstance()!!
        assertTrue(ble.isInitialized)
        assertEquals(ADDRESS, ble.bluetoothDevice!!.address)
        // The scan is stopped once the scooter is found.
        assertTrue(le.scanCallbacks.isEmpty())
    }

    @Test
    fun asksForBluetoothThenLocationPermissionAndReportsGpsOff() {
        val scanner = scanner()
        shadowOf(adapter).setEnabled(false)
        // With the adapter off the scanner asks the user to enable Bluetooth before anything else.
        scanner.checkAndScan(false)
        var asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.action)
        // Cancelling that request reports onBluetoothDisabled and nothing else.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("onBluetoothDisabled"), calls)

        scanner.checkAndScan(false)
        asked = shadowOf(activity).nextStartedActivityForResult
        // The adapter is switched on before the OK arrives, as the system would have done it.
        shadowOf(adapter).setEnabled(true)
        // Denying fine location makes the scanner request both location permissions next.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Fine location denied is enough for onPermissionDenied, even with coarse granted.
        answerPermissions(PERMISSION_DENIED, PERMISSION_GRANTED)
        assertEquals("onPermissionDenied", calls.last())

        shadowOf(adapter).setBondedDevices(emptySet())
        // GPS is switched off and nothing is bonded, so scanning would be the only option left.
        shadowOf(activity.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        scanner.checkAndScan(false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        answerPermissions(PERMISSION_GRANTED, PERMISSION_GRANTED)
        // With permissions granted but GPS off, the scanner reports onGpsDisabled and starts no
        // scan.
        assertEquals("onGpsDisabled", calls.last())
        assertTrue(le.scanCallbacks.isEmpty())
    }

    @Test
    fun aNewMainScreenAsksForLocationItself() {
        main.pause().stop().destroy() // e.g. signed out, and in again
        // After the old activity is destroyed, the scanner built on the new one must ask from the
        // new one.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION)
        scanner().checkAndScan(false)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun bondedScooterIsHandedOverElseScanReportsFoundNoneOrFailure() {
        val scanner = scanner()
        // Kept so the bonded set can be restored for the DFU case.
        val bonded = adapter.bondedDevices
        scanner.checkAndScan(false)
        // A bonded scooter is handed over at once as a single device, with no scan.
        assertEquals(listOf("onDeviceSelected"), calls)
        assertEquals(listOf(ADDRESS), found)
        assertTrue(le.scanCallbacks.isEmpty())

        shadowOf(adapter).setBondedDevices(emptySet())
        // With nothing bonded and a name that no longer matches, the scan runs out with
        // onNoDeviceFound.
        scooter.name = "SCOOTER-0002"
        scanner.checkAndScan(false)
        idle(1000)
        assertEquals("onNoDeviceFound", calls.last())

        // in DFU mode a bonded device is not taken, and only the loader's name is; the timeout
        // of the scan before (5 s from its start) leaves this one running
        scooter.name = "dfutarg"
        shadowOf(adapter).setBondedDevices(bonded)
        // The earlier scan began at 0 ms; after 1000 and 3500 ms this one starts at 4500, so the
        // old 5000 ms timeout falls inside the next second.
        idle(3500)
        scanner.checkAndScan(true)
        idle(1000)
        // In DFU mode the match arrives as a list, hence onDevicesFound, and its address is added
        // once more.
        assertEquals(listOf("onDeviceSelected", "onNoDeviceFound", "onDevicesFound"), calls)
        assertEquals(listOf(ADDRESS, ADDRESS), found)

        shadowOf(adapter).setBondedDevices(emptySet())
        scanner.checkAndScan(false)
        (le.scanCallbacks.single() as ScanCallback).onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        idle()
        assertEquals("onScanFailed", calls.last())
    }
}
