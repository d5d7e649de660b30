package no.nordicsemi.android.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import app.security.codec.SecurityData
import ble.BondCallbacks
import ble.ConnectionCallbacks
import scooter.Scooter

/**
 * Stand-in for the BLE manager base under its shrunken name, with the members the app calls. It
 * links to the scooter stand-in registered under the device's address and runs the queued
 * requests one at a time on the handler's thread; callbacks come on that thread too.
 */
abstract class d_2(private val context: Context, private val handler: Handler) {

    /** The GATT callback: o2 initializes a new link, s2 follows its loss, x1 checks the services. */
    abstract class b_2 {
        abstract fun o2()
        abstract fun s2()
        abstract fun x1(gatt: BluetoothGatt): Boolean
    }

    /** A queued request; G on success, H on failure with its status, N with the value read. */
    inner class Request internal constructor(private val perform: Request.() -> Int) {
        private var done: ((BluetoothDevice?) -> Unit)? = null
        private var fail: ((BluetoothDevice?, Int) -> Unit)? = null
        internal var received: ((BluetoothDevice?, SecurityData) -> Unit)? = null

        fun G(callback: (BluetoothDevice?) -> Unit) = apply { done = callback }
        fun H(callback: (BluetoothDevice?, Int) -> Unit) = apply { fail = callback }
        fun N(callback: (BluetoothDevice?, SecurityData) -> Unit) = apply { received = callback }
        // No radio here: auto-connect and retries change nothing.
        fun M(autoConnect: Boolean) = this
        fun J(retries: Int) = this

        fun j() {
            queue.add(this)
            schedule()
        }

        internal fun run() {
            val status = perform()
            if (status == BluetoothGatt.GATT_SUCCESS) done?.invoke(bluetoothDevice) else fail?.invoke(bluetoothDevice, status)
        }
    }

    inner class Notifications internal constructor(private val c: BluetoothGattCharacteristic?) {
        fun j(callback: (BluetoothDevice?, SecurityData) -> Unit) {
            if (c != null) notificationCallbacks[c] = callback
        }
    }

    var bluetoothDevice: BluetoothDevice? = null
        private set
    private var scooter: Scooter? = null
    private var ready = false
    private var connectionObserver: ConnectionCallbacks? = null
    private val gattCallback by lazy { t() }
    private val queue = ArrayDeque<Request>()
    private var posted = false
    private val notificationCallbacks = mutableMapOf<BluetoothGattCharacteristic, (BluetoothDevice?, SecurityData) -> Unit>()

    protected abstract fun t(): b_2

    fun s(): Context = context

    /** The scooter needs no bonding, so no bond events come. */
    fun D(observer: BondCallbacks) {}

    fun E(observer: ConnectionCallbacks) {
        connectionObserver = observer
    }

    fun isSessionActive() = ready

    /** Connects: the scooter registered under the device's address must be there. */
    fun o(device: BluetoothDevice) = Request {
        val peer = Scooter.find(device.address)
        if (peer == null) {
            connectionObserver?.onDeviceError(device, DISCONNECTED)
            return@Request DISCONNECTED
        }
        bluetoothDevice = device
        scooter = peer
        peer.connect(object : Scooter.Client {
            override fun onNotify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
                handler.post { notificationCallbacks[characteristic]?.invoke(device, SecurityData(value)) }
            }

            override fun onDisconnected() {
                handler.post { if (scooter === peer) lost(device) }
            }
        })
        val gatt = device.connectGatt(context, false, object : BluetoothGattCallback() {})
        peer.serve(gatt)
        if (gattCallback.x1(gatt)) {
            ready = true
            gattCallback.o2()
        } else {
            connectionObserver?.onDeviceNotSupported(device)
        }
        BluetoothGatt.GATT_SUCCESS
    }

    fun p() = Request {
        val device = bluetoothDevice
        if (scooter != null && device != null) {
            scooter?.disconnect(false)
            lost(device)
        }
        BluetoothGatt.GATT_SUCCESS
    }

    /** Drops the link and the queue at once, with no callbacks. */
    fun n() {
        queue.clear()
        scooter?.disconnect(false)
        unlink()
    }

    fun I(c: BluetoothGattCharacteristic?, data: SecurityData?) = Request {
        val peer = scooter ?: return@Request DISCONNECTED
        peer.write(c ?: return@Request NULL_ATTRIBUTE, data?.value ?: ByteArray(0))
    }

    fun B(c: BluetoothGattCharacteristic?) = Request {
        val peer = scooter ?: return@Request DISCONNECTED
        received?.invoke(bluetoothDevice, SecurityData(peer.read(c ?: return@Request NULL_ATTRIBUTE)))
        BluetoothGatt.GATT_SUCCESS
    }

    fun F(c: BluetoothGattCharacteristic?) = Notifications(c)

    fun r(c: BluetoothGattCharacteristic?) = Request {
        val peer = scooter ?: return@Request DISCONNECTED
        peer.subscribe(c ?: return@Request NULL_ATTRIBUTE)
        BluetoothGatt.GATT_SUCCESS
    }

    fun C(mtu: Int) = Request { if (scooter == null) DISCONNECTED else BluetoothGatt.GATT_SUCCESS }

    private fun unlink() {
        scooter = null
        ready = false
        notificationCallbacks.clear()
    }

    private fun lost(device: BluetoothDevice) {
        unlink()
        connectionObserver?.onDeviceDisconnected(device, 0)
        gattCallback.s2()
    }

    private fun schedule() {
        if (posted || queue.isEmpty()) return
        posted = true
        handler.post {
            posted = false
            queue.removeFirstOrNull()?.run()
            schedule()
        }
    }

    private companion object {
        const val DISCONNECTED = -1
        const val NULL_ATTRIBUTE = -3
    }
}
