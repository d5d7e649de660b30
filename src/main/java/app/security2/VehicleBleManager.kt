/*
 * Runs one BLE link to a vehicle security unit. Scans go through BluetoothScanner, and the results
 * come back through onDevicesFound or onDeviceSelected. Once connected, the nested
 * VehicleGattCallback looks up characteristics in x1 and, in o2, registers reply handlers, writes
 * the auth payload and subscribes to notifications. The public write methods send payloads built
 * by SecurityCodes and copy the value into vehicleState in their G blocks, and incoming data is
 * decoded into the same vehicleState. Changes are announced as events on MainActivity's event bus,
 * posted only when s() is a MainActivity. isAuthPending and pendingSyncs decide how each cmd reply
 * is handled.
 */
package app.security2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import app.security.codec.SecurityData as BleData
import ble.BondCallbacks
import ble.ConnectionCallbacks
import config.SdkConfig
import app.driving.DriveMode
import events.BatteryEvent
import events.ChargingEvent
import events.CodeAcceptedEvent
import events.DeleteFailedEvent
import events.DeleteReadyEvent
import events.ErrorEvent
import events.LockStateEvent
import events.PairingStartEvent
import events.SettingsEvent
import events.StatusEvent
import events.VehicleInfoEvent
import requests.VehicleRequests
import app.startup.BaseActivity
import com.google.firebase.auth.FirebaseAuth
import it.belrolix.base.AppServices
import it.belrolix.base.feature.main.MainActivity
import it.belrolix.base.network.services.vehicle.model.UserSeqRequest
import java.util.UUID
import no.nordicsemi.android.ble.d_2
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * Manages BLE communication with the vehicle security device.
 *
 * Handles scanning, connection, bonding, characteristic discovery,
 * data reading/writing, and notifications from the vehicle.
 */
class VehicleBleManager(
    private val context: BaseActivity,
    delegate: ScanCallbacks
) :
    d_2(context, Handler(Looper.getMainLooper())), DeviceListener,
    BondCallbacks, ConnectionCallbacks {

    /**
     * Replaced on every getOrCreate call, so scan and link callbacks reach the latest caller,
     * while the context from the first creation stays in use.
     */
    var delegate: ScanCallbacks = delegate
    /**
     * Set true at the start of o2 and false by s2 and resetState.
     */
    var isInitialized = false
    /**
     * Set by startPairing and cleared by resetState, or by startPairing itself when the scan cannot
     * start; while it is true, startPairing returns at once.
     */
    var pairingMode = false
    /**
     * The cmd reply handler checks this before isSyncing, so a pending login takes the reply even
     * while code syncs are outstanding.
     */
    var isAuthPending = false
    /** Code syncs whose reply has not come yet: syncSavedCode adds one, each reply takes one. */
    var pendingSyncs = 0
    /**
     * Example: after two syncSavedCode calls pendingSyncs is 2, and two replies bring it back to
     * 0. The next cmd reply is then handled as if nothing were pending.
     */
    val isSyncing: Boolean get() = pendingSyncs > 0
    /**
     * Set only for devices that DeviceFilter reports as linked. resetState does not clear it, so
     * s2 still finds it and passes it to o.
     */
    var connectedDevice: BluetoothDevice? = null

    /**
     * All the characteristic fields stay null until x1 finds them in the discovered services.
     */
    private var hwRevisionChar: BluetoothGattCharacteristic? = null
    private var cmdCharacteristic: BluetoothGattCharacteristic? = null
    private var speedModeCharacteristic: BluetoothGattCharacteristic? = null
    private var lockCharacteristic: BluetoothGattCharacteristic? = null
    private var dataCharacteristic: BluetoothGattCharacteristic? = null
    private var ledCharacteristic: BluetoothGattCharacteristic? = null
    private var statusCharacteristic: BluetoothGattCharacteristic? = null
    private var infoCharacteristic: BluetoothGattCharacteristic? = null
    private var settingsCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var passwordCharacteristic: BluetoothGattCharacteristic? = null
    private var extraCharacteristic: BluetoothGattCharacteristic? = null
    private var commandCharacteristic: BluetoothGattCharacteristic? = null
    private var fwRevisionChar: BluetoothGattCharacteristic? = null
    /**
     * A single settings object that is reset but never replaced, so a holder of this reference
     * sees every later update.
     */
    val vehicleState = VehicleSecuritySettings()

    fun scanAndConnect() {
        try {
            // Exceptions from the scanner are swallowed, so a failed start is silent. startPairing
            // passes true here instead of false.
            BluetoothScanner.getOrCreate(context, delegate, this).checkAndScan(false)
        } catch (e: Exception) {
        }
    }

    /**
     * pairingMode is set before the scanner is created; a swallowed exception clears it again, so
     * a later call can retry.
     */
    fun startPairing() {
        if (pairingMode) {
            return
        }

        try {
            pairingMode = true
            BluetoothScanner.getOrCreate(context, delegate, this).checkAndScan(true)
        } catch (e: Exception) {
            pairingMode = false
        }
    }

    fun writeLockState(enabled: Boolean) {
        // pinMode becomes 1 or 0 only in the G block, so a failed write leaves vehicleState
        // unchanged and posts only ErrorEvent. Later notifications on this characteristic
        // overwrite pinMode through handlePinModeData.
        I(lockCharacteristic, SecurityCodes.instance.buildBooleanData(enabled))
            .G {
                if (enabled) {
                    vehicleState.pinMode = 1
                } else {
                    vehicleState.pinMode = 0
                }
                val activity = s()
                if (activity is MainActivity) {
                    activity.appInstance.eventBus.post(StatusEvent())
                }
            }
            .H { dev, reason ->
                val activity = s()
                if (activity is MainActivity) {
                    activity.appInstance.eventBus.post(ErrorEvent())
                }
            }
            .j()
    }

    /**
     * isAuthPending stays true until onAuthDone or onAuthCancelled clears it, either from the cmd
     * handler in VehicleGattCallback or here, when no payload can be built or the write fails.
     */
    fun requestInitialStatus() {
        // Raised before the payload is built, so the cmd reply handler in o2 treats the next reply
        // as the login answer.
        isAuthPending = true
        val data = SecurityCodes.instance.buildPasswordData()
        // With no payload the wait ends at once and DeleteReadyEvent is posted, the same event an
        // accepted reply produces.
        if (data == null) {
            onAuthDone()
            return
        }
        // A failed write also ends the wait through onAuthDone, so DeleteReadyEvent follows rather
        // than DeleteFailedEvent.
        I(cmdCharacteristic, data)
            .G { dev ->
            }.H { dev, reason ->
                onAuthDone()
            }
            .j()
    }

    fun syncSavedCode(index: Int) {
        // A null payload returns before pendingSyncs is raised, so no reply is then expected for
        // this index.
        val data = SecurityCodes.instance.buildPasswordDataForIndex(index) ?: return
        // Raised before the write. Only a cmd reply in o2 lowers it, and resetState and s2 zero
        // it, so a write that gets no reply leaves it raised until one of those runs.
        pendingSyncs++
        I(cmdCharacteristic, data)
            .G { dev ->
                val user = FirebaseAuth.getInstance().currentUser
                if (user != null) {
                    // Pending indices are stored per signed-in user as decimal strings; for
                    // example, index 3 is kept as "3". Success removes the index, failure in the H
                    // block adds it back, and o2 resends whatever is left. With no signed-in user,
                    // nothing is recorded.
                    var pendingCodes = SdkConfig.getInstance().getPendingCodes(user.uid)
                    if (pendingCodes == null) {
                        pendingCodes = LinkedHashSet<String>()
                    }
                    if (pendingCodes.contains(index.toString())) {
                        pendingCodes.remove(index.toString())
                    }
                    SdkConfig.getInstance().setPendingCodes(pendingCodes, user.uid)
                }
            }
            .H { dev, reason ->
                val user = FirebaseAuth.getInstance().currentUser
                if (user != null) {
                    // The contains check means an index is listed at most once, however many
                    // writes fail.
                    var pendingCodes = SdkConfig.getInstance().getPendingCodes(user.uid)
                    if (pendingCodes == null) {
                        pendingCodes = LinkedHashSet<String>()
                    }
                    if (!pendingCodes.contains(index.toString())) {
                        pendingCodes.add(index.toString())
                    }
                    SdkConfig.getInstance().setPendingCodes(pendingCodes, user.uid)
                }
            }
            .j()
    }

    fun writeLedState(enabled: Boolean) {
        // ledCharacteristic maps to ignitionLock. Success sets it to 1 or 0 and posts StatusEvent
        // and BatteryEvent, the same pair handleIgnitionLockData posts for incoming data.
        I(ledCharacteristic, SecurityCodes.instance.buildBooleanData(enabled))
            .G { dev ->
                if (enabled) {
                    vehicleState.ignitionLock = 1
                } else {
                    vehicleState.ignitionLock = 0
                }
                val activity = s()
                if (activity is MainActivity) {
                    activity.appInstance.eventBus.post(StatusEvent())
                    activity.appInstance.eventBus.post(BatteryEvent())
                }
            }
            .H { dev, reason ->
                val activity = s()
                if (activity is MainActivity) {
                    activity.appInstance.eventBus.post(ErrorEvent())
                }
            }
            .j()
    }

    fun sendCommand() {
        // Always sends the true payload. vehicleState is not touched, and a failed write posts
        // nothing.
        I(commandCharacteristic, SecurityCodes.instance.buildBooleanData(true))
            .G { dev ->
                val activity = s()
                if (activity is MainActivity) {
                    activity.appInstance.eventBus.post(SettingsEvent())
                }
            }
            .H { dev, reason ->
            }.j()
    }

    fun disconnectDevice() {
        // State is cleared first, so the flags and vehicleState are already reset when p runs.
        resetState()
        p().j()
    }

    /**
     * Only when vehicle data and its security block exist is the code sent on. If pwd1 is set, the
     * whole security object is resent with seq1 updated; otherwise a UserSeqRequest carries only
     * the code. CodeAcceptedEvent is posted in every case.
     */
    fun writePassword(armed: Boolean, code: String) {
        I(passwordCharacteristic, SecurityCodes.instance.buildFlagsData(armed, code))
            .G { dev ->
                vehicleState.armed = armed
                val vehicleData = AppServices.vehicleData()
                if (vehicleData?.security != null) {
                    // Example: with pwd1 set and code "1234", seq1 becomes "1234" and the whole
                    // security object is sent. With pwd1 null, only a UserSeqRequest whose seq is
                    // "1234" goes out.
                    if (vehicleData.security!!.pwd1 != null) {
                        vehicleData.security!!.seq1 = code
                        VehicleRequests.send(vehicleData.security, s())
                    } else {
                        val request = UserSeqRequest()
                        request.seq = code
                        VehicleRequests.send(request, s())
                    }
                }
                val activity = s()
                if (activity is MainActivity) {
                    activity.appInstance.eventBus.post(CodeAcceptedEvent())
                }
            }
            .H { dev, reason ->
                val activity = s()
                if (activity is MainActivity) {
                    activity.appInstance.eventBus.post(ErrorEvent())
                }
            }
            .j()
    }

    fun writeSpeedMode(speedMode: DriveMode) {
        val data = SecurityCodes.instance.buildSpeedModeData(speedMode)
        // vehicleState.speedMode is set from the enum (0 for PEDESTRIAN up to 3 for SPORT) only
        // once the G block runs. Success posts only BatteryEvent.
        I(speedModeCharacteristic, data)
            .G { dev ->
                when (speedMode) {
                    DriveMode.PEDESTRIAN -> vehicleState.speedMode = 0
                    DriveMode.ECO -> vehicleState.speedMode = 1
                    DriveMode.NORMAL -> vehicleState.speedMode = 2
                    DriveMode.SPORT -> vehicleState.speedMode = 3
                }
                val activity = s()
                if (activity is MainActivity) {
                    activity.appInstance.eventBus.post(BatteryEvent())
                }
            }
            .H { dev, reason ->
                val activity = s()
                if (activity is MainActivity) {
                    activity.appInstance.eventBus.post(ErrorEvent())
                }
            }.j()
    }

    fun subscribeStatus() {
        // The payload is read as little-endian 32-bit words: offset 0 trunkLock, 4 doorLock, 8
        // engineBlock, 12 hornLock and, when present, 16 lightMode.
        B(dataCharacteristic)
            .N { dev, data ->
                vehicleState.engineBlock = data.readInt(Data.FORMAT_UINT32_LE, 8)
                vehicleState.doorLock = data.readInt(Data.FORMAT_UINT32_LE, 4)
                vehicleState.trunkLock = data.readInt(Data.FORMAT_UINT32_LE, 0)
                vehicleState.hornLock = data.readInt(Data.FORMAT_UINT32_LE, 12)
                // lightMode changes only for a 20-byte payload, so a shorter one keeps the
                // previous value.
                if (data.length() == 20) {
                    vehicleState.lightMode = data.readInt(Data.FORMAT_UINT32_LE, 16)
                }
                val activity = s()
                if (activity is MainActivity) {
                    activity.appInstance.eventBus.post(VehicleInfoEvent())
                }
            }
            .j()
    }

    override fun onDeviceNotSupported(dev: BluetoothDevice) {
        // The device is dropped through p, the same call disconnectDevice makes, but resetState is
        // not run.
        p().j()
    }

    /**
     * Only the first result is used. In pairing mode it is handed to the delegate so the user can
     * choose. Otherwise a device still linked is taken directly and any other one is passed to o with
     * the same arguments as in onDeviceSelected.
     */
    override fun onDevicesFound(devices: List<ScanResult>) {
        if (pairingMode) {
            // devices must hold at least one result, since an empty list makes devices[0] throw
            // IndexOutOfBoundsException.
            delegate.onDeviceFound(devices[0])
        } else {
            if (DeviceFilter.isLinked(devices[0].device)) {
                connectedDevice = devices[0].device
                p().j()
            } else {
                o(devices[0].device).M(false).J(3).j()
            }
        }
    }

    override fun onDeviceSelected(device: BluetoothDevice) {
        // Same branching as onDevicesFound outside pairing mode: a linked device is recorded as
        // connectedDevice before p, and any other is passed to o.
        if (DeviceFilter.isLinked(device)) {
            connectedDevice = device
            p().j()
        } else {
            o(device).M(false).J(3).j()
        }
    }

    override fun onDeviceError(dev: BluetoothDevice, reason: Int) {
        // Only the delegate is told; pairingMode and the other flags keep their values.
        delegate.onLinkFailed()
    }

    /**
     * Called from o2 when the hardware revision passes the "##" check; it posts PairingStartEvent.
     */
    private fun notifyHardwareRevisionRead() {
        val activity = s()
        if (activity is MainActivity) {
            activity.appInstance.eventBus.post(PairingStartEvent())
        }
    }

    /**
     * The bond callbacks below are all empty, so bonding changes never touch vehicleState or the
     * flags.
     */
    override fun onBondRequested(dev: BluetoothDevice) {
    }

    override fun onBondingStarted(dev: BluetoothDevice) {
    }

    override fun onBonded(dev: BluetoothDevice) {
    }

    override fun onBondLost(dev: BluetoothDevice) {
    }

    override fun onBondFailed(dev: BluetoothDevice) {
    }

    override fun onBondNone(dev: BluetoothDevice) {
    }

    private fun extractBit(value: Int, bit: Int): Int {
        // Example: value 0x85 (133) with bit 7 gives 133 shr 7 = 1, and 1 and 1 = 1. Value 0x05
        // gives 0.
        return (value shr bit) and 1
    }

    private fun handleArmedData(data: BleData) {
        // Only bit 7 of the first byte is used. The result is either 0 or 1, so when a byte is
        // read one of the two branches sets armed. No event is posted.
        val value = data.readInt(Data.FORMAT_UINT8, 0)
        if (value != null) {
            val code = extractBit(value, 7)
            if (code == 0) {
                vehicleState.armed = false
            } else if (code == 1) {
                vehicleState.armed = true
            }
        }
    }

    private fun handlePinModeData(data: BleData) {
        // Shared by the lockCharacteristic notification in subscribeAll and the lockCharacteristic
        // reply handler in o2.
        vehicleState.pinMode = SecurityCodes.instance.readSecurityValue(data, 0)
        notifyStatusChanged()
    }

    /**
     * Names cross over here: lockCharacteristic feeds pin mode, passwordCharacteristic feeds the
     * armed bit, and ledCharacteristic (through subscribeIgnitionLock) feeds ignition lock.
     */
    fun subscribeAll() {
        subscribeIgnitionLock()
        B(lockCharacteristic)
            .N { dev, data ->
                handlePinModeData(data)
            }
            .j()

        B(passwordCharacteristic)
            .N { dev, data ->
                handleArmedData(data)
            }
            .j()
    }

    private fun handleIgnitionLockData(data: BleData) {
        // Shared by the ledCharacteristic notification and reply handler, and posts both
        // StatusEvent and BatteryEvent.
        vehicleState.ignitionLock = SecurityCodes.instance.readSecurityValue(data, 0)
        notifyStatusChanged()
        notifySpeedChanged()
    }

    /**
     * Posts BatteryEvent. It is used after speed, trip, speed mode and ignition lock updates.
     */
    private fun notifySpeedChanged() {
        val activity = s()
        if (activity is MainActivity) {
            activity.appInstance.eventBus.post(BatteryEvent())
        }
    }

    private fun handleInfoUpdate(data: BleData) {
        // notifyCharacteristic data is stored in status, and notifyUnlockChanged then posts
        // ChargingEvent.
        vehicleState.status = SecurityCodes.instance.readSecurityValue(data, 0)
        notifyUnlockChanged()
    }

    private fun notifyStatusChanged() {
        val activity = s()
        if (activity is MainActivity) {
            activity.appInstance.eventBus.post(StatusEvent())
        }
    }

    private fun notifyUnlockChanged() {
        val activity = s()
        if (activity is MainActivity) {
            activity.appInstance.eventBus.post(ChargingEvent())
        }
    }

    fun subscribeIgnitionLock() {
        // subscribeAll calls this, and o2 calls subscribeAll, so the subscription is set up on
        // every connection.
        B(ledCharacteristic)
            .N { dev, data ->
                handleIgnitionLockData(data)
            }
            .j()
    }

    fun subscribeInfo() {
        // o2 calls this directly, and the reply handler for the same characteristic also goes
        // through handleInfoUpdate.
        B(notifyCharacteristic)
            .N { dev, data ->
                handleInfoUpdate(data)
            }
            .j()
    }

    private fun onAuthDone() {
        // Ends a login wait as success. Besides an accepted reply, requestInitialStatus reaches it
        // when there is no payload or the write fails.
        isAuthPending = false
        val activity = s()
        if (activity is MainActivity) {
            activity.appInstance.eventBus.post(DeleteReadyEvent())
        }
    }

    private fun onAuthCancelled() {
        // Reached only from the cmd reply handler, for a reply that is not accepted while
        // isAuthPending is true.
        isAuthPending = false
        val activity = s()
        if (activity is MainActivity) {
            activity.appInstance.eventBus.post(DeleteFailedEvent())
        }
    }

    /**
     * Called when the firmware revision passes the "##" check; it posts LockStateEvent.
     */
    private fun notifyFirmwareRevisionRead() {
        val activity = s()
        if (activity is MainActivity) {
            activity.appInstance.eventBus.post(LockStateEvent())
        }
    }

    override fun onDeviceDisconnected(dev: BluetoothDevice, reason: Int) {
        // State is reset before the delegate hears of the loss, so its handler sees cleared flags.
        resetState()
        delegate.onConnectionLost()
    }

    fun resetState() {
        // connectedDevice and the characteristic fields are kept. disconnectDevice runs this
        // before p.
        isInitialized = false
        pairingMode = false
        isAuthPending = false
        pendingSyncs = 0
        vehicleState.reset()
        n()
    }

    protected override fun t(): d_2.b_2 {
        // Hands the base class a callback bound to this manager; its o2, s2 and x1 follow.
        return VehicleGattCallback(this)
    }

    /**
     * Reads and writes the outer manager's private fields through instance, so all connection
     * state lives in VehicleBleManager.
     */
    private class VehicleGattCallback(val instance: VehicleBleManager) : d_2.b_2() {

        override fun o2() {
            // The steps run in this order: flags and vehicleState reset, cmd reply handler
            // registered, auth payload written, optional settings write, revision handlers,
            // handlers and r calls for each data characteristic, subscriptions, and finally the
            // resend of pending codes.
            instance.isInitialized = true
            instance.vehicleState.reset()
            instance.C(517).j()
            instance.F(instance.cmdCharacteristic).j { dev, data ->
                val codes = SecurityCodes.instance
                // The last argument tells applyVehicleSecurity whether a login or a code sync is
                // waiting for this reply.
                val accepted = codes.applyVehicleSecurity(data, instance.s(), instance.isAuthPending || instance.isSyncing)
                // The outcome depends on whether a login, a code sync or neither is pending
                if (!instance.isAuthPending && !instance.isSyncing) {
                    // Example: with isAuthPending false and pendingSyncs 2, two replies lower the
                    // count to 0. A third reply, if accepted, then disconnects.
                    if (accepted) {
                        instance.disconnectDevice()
                    }
                } else if (instance.isAuthPending) {
                    if (accepted) {
                        instance.onAuthDone()
                    } else {
                        instance.onAuthCancelled()
                    }
                } else {
                    // A sync reply only counts one sync done, whether it was accepted or not. The
                    // pending set is updated by syncSavedCode's own callbacks.
                    instance.pendingSyncs--
                }
            }
            instance.r(instance.cmdCharacteristic).j()
            val codes = SecurityCodes.instance
            val authData = codes.buildSecurityData()
            val settingsData = codes.buildSpeedLimitData()
            // Without an auth payload the link is dropped and nothing below runs, so there are no
            // subscriptions and no resend of pending codes.
            if (authData == null) {
                instance.disconnectDevice()
                return
            }
            // Only a failed auth write ends the link here; success just tells the delegate.
            instance.I(instance.cmdCharacteristic, authData)
                .G { dev ->
                    instance.delegate.onAuthAccepted()
                }
                .H { dev, reason ->
                    instance.disconnectDevice()
                    instance.delegate.onLinkFailed()
                }
                .j()
            // A null speed limit payload skips only this write.
            if (settingsData != null) {
                instance.I(instance.settingsCharacteristic, settingsData).j()
            }
            // The version fields change only when the string check passes. onRevisionsRead below is
            // called for the hardware revision either way.
            instance.B(instance.fwRevisionChar)
                .N { dev, data ->
                    val text = data.readString(0)
                    if (text != null && text.startsWith("##", true)) {
                        // Bytes 2 to 3 hold the build and bytes 4 to 5 the version, both
                        // little-endian unsigned 16-bit.
                        instance.vehicleState.firmwareVersion = data.readInt(Data.FORMAT_UINT16_LE, 4)
                        instance.vehicleState.firmwareBuild = data.readInt(Data.FORMAT_UINT16_LE, 2)
                        instance.notifyFirmwareRevisionRead()
                    }
                }
                .j()
            instance.B(instance.hwRevisionChar)
                .N { dev, data ->
                    val text = data.readString(0)
                    if (text != null && text.startsWith("##", true)) {
                        instance.vehicleState.hardwareVersion = data.readInt(Data.FORMAT_UINT16_LE, 4)
                        instance.vehicleState.hardwareBuild = data.readInt(Data.FORMAT_UINT16_LE, 2)
                        instance.notifyHardwareRevisionRead()
                    }
                    instance.delegate.onRevisionsRead()
                }
                .j()
            instance.F(instance.statusCharacteristic).j { dev, data ->
                val value = data.readInt(Data.FORMAT_SINT16_LE, 0)
                if (value != null) {
                    // The signed raw value is divided by 100 with truncation toward zero: 1234
                    // gives 12, and -150 gives -1.
                    instance.vehicleState.speed = value / 100
                }
                // power is signed 16-bit at offset 2, and battery is unsigned 16-bit at offset 4.
                instance.vehicleState.power = data.readInt(Data.FORMAT_SINT16_LE, 2)
                instance.vehicleState.battery = data.readInt(Data.FORMAT_UINT16_LE, 4)
                instance.notifySpeedChanged()
            }
            instance.F(instance.infoCharacteristic).j { dev, data ->
                instance.vehicleState.distance = data.readInt(Data.FORMAT_UINT16_LE, 0)
                instance.vehicleState.rideTime = data.readInt(Data.FORMAT_UINT16_LE, 2)
                instance.vehicleState.consumption = data.readInt(Data.FORMAT_UINT16_LE, 4)
                instance.notifySpeedChanged()
            }
            instance.F(instance.speedModeCharacteristic).j { dev, data ->
                instance.vehicleState.speedMode = SecurityCodes.instance.readSecurityValue(data, 0)
                instance.notifySpeedChanged()
            }
            instance.F(instance.passwordCharacteristic).j { dev, data ->
                instance.handleArmedData(data)
            }
            instance.F(instance.ledCharacteristic).j { dev, data ->
                instance.handleIgnitionLockData(data)
            }
            instance.F(instance.lockCharacteristic).j { dev, data ->
                instance.handlePinModeData(data)
            }
            instance.F(instance.notifyCharacteristic).j { dev, data ->
                instance.handleInfoUpdate(data)
            }
            // These r calls come only after every handler above has been registered.
            instance.r(instance.statusCharacteristic).j()
            instance.r(instance.infoCharacteristic).j()
            instance.r(instance.speedModeCharacteristic).j()
            instance.r(instance.passwordCharacteristic).j()
            instance.r(instance.ledCharacteristic).j()
            instance.r(instance.lockCharacteristic).j()
            instance.r(instance.notifyCharacteristic).j()
            instance.subscribeInfo()
            instance.subscribeStatus()
            // Decodes the same way as the speedModeCharacteristic reply handler above.
            instance.B(instance.speedModeCharacteristic)
                .N { dev, data ->
                    instance.vehicleState.speedMode = SecurityCodes.instance.readSecurityValue(data, 0)
                    instance.notifySpeedChanged()
                }
                .j()
            // subscribeAll also calls subscribeIgnitionLock, so ledCharacteristic is covered here as
            // well.
            instance.subscribeAll()
            // Resend the codes that could not be synced earlier
            val user = FirebaseAuth.getInstance().currentUser
            if (user != null) {
                val pending = SdkConfig.getInstance().getPendingCodes(user.uid)
                if (pending != null && !pending.isEmpty()) {
                    for (item in pending) {
                        // Entries must be the decimal strings written by syncSavedCode; a
                        // non-numeric entry makes toInt throw. Each call waits for one more reply.
                        instance.syncSavedCode(item.toInt())
                    }
                }
            }
        }

        override fun s2() {
            // Clears the same flags as resetState, but pairingMode is kept and n is not called. A
            // device recorded by onDevicesFound or onDeviceSelected is passed to o again.
            instance.isInitialized = false
            instance.isAuthPending = false
            instance.pendingSyncs = 0
            instance.vehicleState.reset()
            if (instance.connectedDevice != null) {
                val device = instance.connectedDevice!!
                instance.o(device).j()
            }
        }

        override fun x1(gatt: BluetoothGatt): Boolean {
            // Returns true only when both services are found. A characteristic missing from a
            // found service leaves its field null without changing the result.
            val service = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"))
            if (service != null) {
                instance.hwRevisionChar = service.getCharacteristic(UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb"))
                instance.fwRevisionChar = service.getCharacteristic(UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"))
            }
            val vehicleService = gatt.getService(UUID.fromString("49D81400-80B2-46AB-AB14-9CC5A2D1B3C0"))
            if (vehicleService != null) {
                instance.cmdCharacteristic = vehicleService.getCharacteristic(UUID.fromString("49D81700-80B2-46AB-AB14-9CC5A2D1B3C0"))
                instance.speedModeCharacteristic = vehicleService.getCharacteristic(UUID.fromString("49D81505-80B2-46AB-AB14-9CC5A2D1B3C0"))
                instance.lockCharacteristic = vehicleService.getCharacteristic(UUID.fromString("49D81501-80B2-46AB-AB14-9CC5A2D1B3C0"))
                instance.dataCharacteristic = vehicleService.getCharacteristic(UUID.fromString("49D81550-80B2-46AB-AB14-9CC5A2D1B3C0"))
                instance.ledCharacteristic = vehicleService.getCharacteristic(UUID.fromString("49D81503-80B2-46AB-AB14-9CC5A2D1B3C0"))
                instance.statusCharacteristic = vehicleService.getCharacteristic(UUID.fromString("49D81401-80B2-46AB-AB14-9CC5A2D1B3C0"))
                instance.infoCharacteristic = vehicleService.getCharacteristic(UUID.fromString("49D81402-80B2-46AB-AB14-9CC5A2D1B3C0"))
                instance.settingsCharacteristic = vehicleService.getCharacteristic(UUID.fromString("49D81502-80B2-46AB-AB14-9CC5A2D1B3C0"))
                instance.notifyCharacteristic = vehicleService.getCharacteristic(UUID.fromString("49D81504-80B2-46AB-AB14-9CC5A2D1B3C0"))
                instance.passwordCharacteristic = vehicleService.getCharacteristic(UUID.fromString("49D81701-80B2-46AB-AB14-9CC5A2D1B3C0"))
                instance.extraCharacteristic = vehicleService.getCharacteristic(UUID.fromString("49D81601-80B2-46AB-AB14-9CC5A2D1B3C0"))
                instance.commandCharacteristic = vehicleService.getCharacteristic(UUID.fromString("49D81500-80B2-46AB-AB14-9CC5A2D1B3C0"))
            }
            return service != null && vehicleService != null
        }
    }

    companion object {
        /**
         * Holds one manager for the process. getInstance returns null until getOrCreate has run.
         */
        private var instance: VehicleBleManager? = null
        fun getInstance(): VehicleBleManager? {
            return instance
        }

        fun getOrCreate(context: BaseActivity, delegate: ScanCallbacks): VehicleBleManager {
            // Only the first call builds the manager and passes it to D and E. Later calls keep
            // that manager and its context and swap only the delegate.
            if (instance == null) {
                instance = VehicleBleManager(context, delegate)
                instance!!.D(instance!!)
                instance!!.E(instance!!)
            }
            instance!!.delegate = delegate
            return instance!!
        }
    }
}
