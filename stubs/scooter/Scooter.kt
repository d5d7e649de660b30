package scooter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.random.Random

/**
 * Stand-in for the scooter, the app's Bluetooth LE peer: its GATT services, the values it keeps,
 * its replies to writes and the notifications it sends. Register one under its address to have it
 * in reach; the BLE manager stand-in (no.nordicsemi.android.ble.d_2) links to it by the device's address.
 */
class Scooter(val address: String, var name: String) {

    /** The linked app's end of the link. */
    interface Client {
        fun onNotify(characteristic: BluetoothGattCharacteristic, value: ByteArray)
        fun onDisconnected()
    }

    // Shown on the dashboard: speed in 1/100 km/h, power in W (negative while recovering), battery
    // in %, distance in m, ride time in s, consumption in 1/100 Wh/km.
    var speed = 0
    var power = 0
    var battery = 100
    var distance = 0
    var rideTime = 0
    var consumption = 0
    /** 0 pedestrian, 1 eco, 2 normal, 3 sport. */
    var speedMode = 2
    var pinMode = 0
    var ignition = 0
    /** 1 while the scooter is ready to ride. */
    var status = 1
    /** The unlock code's bits 0..5 and the armed flag in bit 7. */
    var codeFlags = 0
    var speedLimited = 0
    var firmwareVersion = 1
    var firmwareBuild = 0
    var hardwareVersion = 1
    var hardwareBuild = 0
    /** The data characteristic's five 32-bit words. */
    val words = IntArray(5)
    /** Slot passwords (0..9999), drawn when the owner registers. */
    val passwords = IntArray(8)
    /** The user id bound to each slot; slot 0 is the owner's. */
    val users = arrayOfNulls<String>(8)

    private val characteristics = mutableMapOf<UUID, BluetoothGattCharacteristic>()
    val services = listOf(
        service(INFO_SERVICE, HARDWARE_REVISION, FIRMWARE_REVISION),
        service(VEHICLE_SERVICE, STATUS, INFO, COMMAND, LOCK, SETTINGS, LED, READY, SPEED_MODE, DATA, EXTRA, CMD, PASSWORD)
    )
    private val subscribed = mutableSetOf<BluetoothGattCharacteristic>()
    private var client: Client? = null
    private var reply = ByteArray(0)
    private val advertising = Handler(Looper.getMainLooper())

    /** While the app's end of the link is there. */
    val linked get() = client != null

    private fun service(uuid: UUID, vararg uuids: UUID): BluetoothGattService {
        val service = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for (id in uuids) {
            val c = BluetoothGattCharacteristic(id, PROPERTIES, PERMISSIONS)
            characteristics[id] = c
            service.addCharacteristic(c)
        }
        return service
    }

    fun connect(client: Client) {
        this.client = client
    }

    /**
     * Lets the GATT client's discovery find this scooter's services. Under Robolectric a
     * BluetoothGatt lists what its shadow's discoverable services hold.
     */
    fun serve(gatt: BluetoothGatt) {
        val shadow = Class.forName("org.robolectric.shadow.api.Shadow")
            .getMethod("extract", Any::class.java).invoke(null, gatt)
        val add = shadow.javaClass.getMethod("addDiscoverableService", BluetoothGattService::class.java)
        services.forEach { add.invoke(shadow, it) }
        gatt.discoverServices()
    }

    /** Drops the link; the app hears of it unless it closed the link itself. */
    fun disconnect(tellClient: Boolean) {
        val old = client
        client = null
        subscribed.clear()
        reply = ByteArray(0)
        if (tellClient) old?.onDisconnected()
        advertise()
    }

    fun read(c: BluetoothGattCharacteristic): ByteArray = when (c.uuid) {
        HARDWARE_REVISION -> "##".toByteArray() + u16(hardwareBuild, hardwareVersion)
        FIRMWARE_REVISION -> "##".toByteArray() + u16(firmwareBuild, firmwareVersion)
        STATUS -> u16(speed, power, battery)
        INFO -> u16(distance, rideTime, consumption)
        SPEED_MODE -> byteArrayOf(speedMode.toByte())
        LOCK -> byteArrayOf(pinMode.toByte())
        LED -> byteArrayOf(ignition.toByte())
        READY -> byteArrayOf(status.toByte())
        PASSWORD -> byteArrayOf(codeFlags.toByte())
        SETTINGS -> byteArrayOf(speedLimited.toByte())
        DATA -> ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).apply { words.forEach { putInt(it) } }.array()
        CMD -> reply
        else -> byteArrayOf(0)
    }

    /** Returns a GATT status. Each value written takes its first byte; cmd takes text. */
    fun write(c: BluetoothGattCharacteristic, value: ByteArray): Int {
        if (c.uuid == CMD) {
            if (value.isNotEmpty()) {
                reply = command(String(value))
                notify(c)
            }
            return BluetoothGatt.GATT_SUCCESS
        }
        val first = value.firstOrNull()?.toInt() ?: return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH
        when (c.uuid) {
            LOCK -> pinMode = first
            LED -> ignition = first
            SPEED_MODE -> speedMode = first
            PASSWORD -> codeFlags = first and 0xFF
            SETTINGS -> speedLimited = first
            // Restarts into its DFU loader, which advertises under another name; once that has
            // installed an image, it is itself again with the image's version
            COMMAND -> if (first == 1) {
                val normal = name
                DfuBootloader.listen(address) { version, _ -> firmwareVersion = version.toInt(); name = normal }
                name = "dfutarg"
                disconnect(true)
            }
            else -> return BluetoothGatt.GATT_WRITE_NOT_PERMITTED
        }
        return BluetoothGatt.GATT_SUCCESS
    }

    /**
     * "36529000"+uid registers the owner and replies the eight slot passwords (uint16 each);
     * pin+"910"+slot+uid logs in, binding the slot to uid; pin+"920"+slot+uid frees a slot (its own
     * pin or the owner's). Other replies: 0 done, 1 refused.
     */
    private fun command(text: String): ByteArray {
        if (text.startsWith("36529000")) {
            val uid = text.substring(8)
            if (users[0] != null && users[0] != uid) return byteArrayOf(1)
            if (users[0] == null) {
                users[0] = uid
                for (i in passwords.indices) passwords[i] = Random.nextInt(10000)
            }
            return u16(*passwords)
        }
        val pin = text.take(4).toIntOrNull()
        val slot = text.getOrNull(7)?.digitToIntOrNull()?.minus(1)
        if (pin == null || slot == null || slot !in 0..7) return byteArrayOf(1)
        val uid = text.substring(8)
        when (text.substring(4, 7)) {
            "910" -> if (pin == passwords[slot] && (users[slot] == null || users[slot] == uid)) {
                users[slot] = uid
                return byteArrayOf(0)
            }
            "920" -> if (pin == passwords[slot] || pin == passwords[0]) {
                users[slot] = null
                return byteArrayOf(0)
            }
        }
        return byteArrayOf(1)
    }

    /** Turns on notifications; as the scooter does, it sends the current value at once. */
    fun subscribe(c: BluetoothGattCharacteristic) {
        subscribed += c
        notify(c)
    }

    /** Changes values and notifies each subscribed characteristic whose value changed. */
    fun update(change: Scooter.() -> Unit) {
        val before = subscribed.associateWith { read(it).toList() }
        change()
        subscribed.filter { read(it).toList() != before[it] }.forEach { notify(it) }
    }

    private fun notify(c: BluetoothGattCharacteristic) {
        val value = read(c)
        if (c in subscribed && value.isNotEmpty()) client?.onNotify(c, value)
    }

    /** While in reach and not linked, every 0.5 s each running scan hears it (Robolectric's LE scanner). */
    private fun advertise() {
        advertising.removeCallbacksAndMessages(null)
        if (linked) return
        val shadow = Class.forName("org.robolectric.shadow.api.Shadow")
            .getMethod("extract", Any::class.java).invoke(null, BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        (shadow.javaClass.getMethod("getScanCallbacks").invoke(shadow) as Set<*>)
            .forEach { (it as ScanCallback).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement()) }
        advertising.postDelayed(::advertise, 500)
    }

    /** What the scooter advertises: its name and the Device Information service. */
    fun advertisement(): ScanResult {
        val bytes = name.toByteArray()
        val record = byteArrayOf((bytes.size + 1).toByte(), 0x09) + bytes + byteArrayOf(3, 0x03, 0x0a, 0x18)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        return ScanResult(device, 0x11, 1, 0, 0xff, 127, -50, 0, ScanRecord.parseFromBytes(record), SystemClock.elapsedRealtimeNanos())
    }

    companion object {
        val INFO_SERVICE: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
        val HARDWARE_REVISION: UUID = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb")
        val FIRMWARE_REVISION: UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb")
        val VEHICLE_SERVICE: UUID = vehicle("1400")
        val STATUS = vehicle("1401")
        val INFO = vehicle("1402")
        val COMMAND = vehicle("1500")
        val LOCK = vehicle("1501")
        val SETTINGS = vehicle("1502")
        val LED = vehicle("1503")
        val READY = vehicle("1504")
        val SPEED_MODE = vehicle("1505")
        val DATA = vehicle("1550")
        val EXTRA = vehicle("1601")
        val CMD = vehicle("1700")
        val PASSWORD = vehicle("1701")

        private const val PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ or
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY
        private const val PERMISSIONS = BluetoothGattCharacteristic.PERMISSION_READ or
            BluetoothGattCharacteristic.PERMISSION_WRITE

        private val scooters = mutableMapOf<String, Scooter>()

        private fun vehicle(id: String): UUID = UUID.fromString("49D8$id-80B2-46AB-AB14-9CC5A2D1B3C0")

        /** Little-endian 16-bit words. */
        private fun u16(vararg values: Int) =
            ByteBuffer.allocate(values.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { putShort(it.toShort()) } }.array()

        @JvmStatic
        fun register(scooter: Scooter) {
            scooters[scooter.address] = scooter
            scooter.advertise()
        }

        @JvmStatic
        fun find(address: String): Scooter? = scooters[address]
    }
}
