/*
 * Holds the helpers the Bluetooth tests share and tests VehicleBleManager against the scooter from
 * StandIns. A test signs a user in with a vehicle and optional slot security, then sends a
 * Bluetooth-on broadcast through MainActivity, which starts the session. Every event on the
 * application event bus is collected, uploads are read from pending JobScheduler jobs, and state
 * is compared on both the scooter and vehicleState. The scooter starts with passwords 1000 to 1777
 * and an owner in its first slot.
 */
package app.security2

import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import app.driving.DriveMode
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.gson.Gson
import config.SdkConfig
import events.BatteryEvent
import events.CodeAcceptedEvent
import events.DeleteFailedEvent
import events.DeleteReadyEvent
import it.belrolix.base.AppServices
import it.belrolix.base.ApplicationSingleton
import it.belrolix.base.feature.main.MainActivity
import it.belrolix.base.network.services.vehicle.model.Vehicle
import it.belrolix.base.network.services.vehicle.model.VehicleData
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity
import it.belrolix.base.network.services.vehicle.model.VehicleSerial
import it.hextech.stellantis.app.StandIns
import it.belrolix.base.network.services.account.model.Country
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scooter.Scooter

/**
 * Address and advertised name shared with the other Bluetooth tests, so scans and bonds match the
 * scooter from StandIns.
 */
internal const val ADDRESS = "C0:FF:EE:00:00:01"
internal const val BLENAME = "SCOOTER-0001"

/**
 * Advances the main looper's clock by ms and runs every task that falls due; with 0 it runs only
 * what is due now.
 */
internal fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** MainActivity (re)starts the session of a known vehicle when Bluetooth comes on. */
internal fun bluetoothOn(activity: MainActivity) {
    // The same broadcast the system sends when the adapter reaches STATE_ON.
    activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
    idle()
}


/** Signs a new user in and makes his vehicle known. */
internal fun signedInWithVehicle(security: (FirebaseUser) -> VehicleSecurity?): FirebaseUser {
    // A random address makes each call a new account, so a test can sign in several users in turn.
    FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@example.com", "secret1")
    val user = FirebaseAuth.getInstance().currentUser!!
    AppServices.accountPresenter.setVehicleData(VehicleData().apply {
        vehicle = Vehicle("SC000000001", user.uid)
        serial = VehicleSerial().apply { blename = BLENAME }
        // The callback gets the new user so slot security can name his email.
        this.security = security(user)
    })
    AppServices.accountPresenter.setRunning(true)
    return user
}

@RunWith(RobolectricTestRunner::class)
class VehicleBleManagerTest {
    private val events = mutableListOf<Any>()
    private lateinit var scooter: Scooter
    private var activity: MainActivity? = null

    @Before
    fun setUp() {
        StandIns.forget()
        scooter = StandIns.scooter(ADDRESS, BLENAME)
        // Passwords 1000, 1111, 1222 and so on up to 1777; slot 2 (index 1) gets 1111.
        for (i in 0..7) scooter.passwords[i] = 1000 + 111 * i
        // An occupied first slot means the vehicle already has an owner, so a linking user must
        // authenticate with a slot password.
        scooter.users[0] = "owner"
        (RuntimeEnvironment.getApplication() as ApplicationSingleton).eventBus.observe().subscribe { events += it }
    }

    @After
    fun tearDown() = StandIns.forget()

    private fun connect(): VehicleBleManager {
        // One activity is kept across calls, so later calls are reconnections through the same
        // MainActivity.
        if (activity == null) activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bluetoothOn(activity!!)
        return VehicleBleManager.getInstance()!!
    }

    /**
     * Puts the user in the second slot with the given PIN.
     */
    private fun slot2(user: FirebaseUser, pin: String) = VehicleSecurity().apply { email2 = user.email; pwd2 = pin }

    /**
     * Request body of the one pending job whose service class ends with service; single fails if
     * there is none or more than one.
     */
    private fun jobBody(service: String) = (RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java))
        .allPendingJobs.single { it.service.className.endsWith(service) }.extras.getString("key_request_body")

    @Test
    fun sessionShowsFollowsAndDrivesTheScooter() {
        // PIN 1111 matches the scooter's password at index 1, so authentication succeeds.
        val user = signedInWithVehicle { slot2(it, "1111") }
        scooter.apply {
            speed = 1250; power = -30; battery = 80; distance = 4200; rideTime = 600; consumption = 150
            speedMode = 1; pinMode = 1; ignition = 1; codeFlags = 0x85
            firmwareVersion = 7; firmwareBuild = 3; hardwareVersion = 2; hardwareBuild = 5
        }
        val ble = connect()
        // Authenticating writes the user's uid into his slot on the scooter.
        assertEquals(user.uid, scooter.users[1])
        with(ble.vehicleState) {
            assertEquals(listOf(7, 3, 2, 5), listOf(firmwareVersion, firmwareBuild, hardwareVersion, hardwareBuild))
            // The raw speed of 1250 is expected back as 12; the other values pass through
            // unchanged.
            assertEquals(listOf(12, -30, 80, 4200, 600, 150, 1, 1, 1, 1),
                listOf(speed, power, battery, distance, rideTime, consumption, speedMode, status, pinMode, ignitionLock))
            assertEquals(true, armed)
        }
        events.clear()
        // A change pushed by the scooter reaches vehicleState and posts a BatteryEvent.
        scooter.update { battery = 50 }
        idle()
        assertEquals(50, ble.vehicleState.battery)
        assertTrue(events.any { it is BatteryEvent })

        ble.writeLockState(false); ble.writeLedState(false); ble.writeSpeedMode(DriveMode.SPORT); ble.writePassword(false, "011")
        idle()
        // SPORT is written as speed mode 3, and the code "011" leaves codeFlags at 0b110.
        assertEquals(listOf(0, 0, 3, 0b110), listOf(scooter.pinMode, scooter.ignition, scooter.speedMode, scooter.codeFlags))
        with(ble.vehicleState) { assertEquals(listOf(0, 0, 3, false), listOf(pinMode, ignitionLock, speedMode, armed)) }
        assertTrue(events.any { it is CodeAcceptedEvent })
        // The new code is also queued for upload as a JSON job body.
        assertEquals("{\"seq\":\"011\"}", jobBody("UserSequenceJobService"))

        ble.sendCommand() // the scooter restarts into its loader
        idle()
        // The scooter advertises under the loader's name, and the session forgets its version and
        // ride data.
        assertEquals("dfutarg", scooter.name)
        assertFalse(ble.isInitialized)
        assertNull(ble.vehicleState.firmwareVersion)
        assertNull(ble.vehicleState.distance)
        idle(10_000) // MainActivity, told of it, connects again
        assertTrue(ble.isInitialized)
    }

    @Test
    fun authenticatesWithTheSlotPasswordOrRegistersTheOwner() {
        // PIN 9999 does not match 1111, so authentication fails and the slot stays empty.
        val user = signedInWithVehicle { slot2(it, "9999") }
        var ble = connect()
        assertNull(scooter.users[1])
        assertFalse(ble.isInitialized)
        assertNull(ble.vehicleState.firmwareVersion)

        // the deletion's check is refused or frees the user's slot
        scooter.passwords[1] = 9999
        ble = connect()
        assertEquals(user.uid, scooter.users[1])
        // A changed scooter password makes the deletion check fail, posting DeleteFailedEvent.
        scooter.passwords[1] = 1234
        ble.requestInitialStatus()
        idle()
        assertTrue(events.last() is DeleteFailedEvent)
        scooter.passwords[1] = 9999
        ble.requestInitialStatus()
        // MainActivity then deletes the account: with no server here it gives up and signs out
        StandIns.await { activity!!.isFinishing }
        assertNull(scooter.users[1])
        assertTrue(events.last() is DeleteReadyEvent)

        // no security record yet: the first link registers the owner and uploads the slot passwords
        ble.disconnectDevice()
        scooter.users[0] = null
        val owner = signedInWithVehicle { null }
        // A country limit of "25" makes the first link set the scooter's speed limit.
        AppServices.accountPresenter.setCountry(Country().apply { maxSpeed = "25" })
        connect()
        assertEquals(owner.uid, scooter.users[0])
        assertEquals(1, scooter.speedLimited)
        // Uploaded passwords are padded to four digits with "%04d"; a password of 7 would become
        // "0007".
        val saved = Gson().fromJson(jobBody("VehicleSecurityJobService"), VehicleSecurity::class.java)
        assertEquals(scooter.passwords.map { "%04d".format(it) },
            with(saved) { listOf(pwd1, pwd2, pwd3, pwd4, pwd5, pwd6, pwd7, pwd8) })
    }

    @Test
    fun codeWhoseSyncFailedIsResentAtTheNextConnection() {
        // pwd1 1000 matches the scooter's first password, so the owner authenticates.
        val owner = signedInWithVehicle { VehicleSecurity().apply { pwd1 = "1000" } }
        scooter.users[0] = owner.uid
        // A guest sits at index 2, the slot deleted below by code 3.
        scooter.users[2] = "guest"
        val ble = connect()
        ble.disconnectDevice()
        // With the link down the deletion cannot reach the scooter, so code 3 is kept as pending
        // for the owner.
        ble.syncSavedCode(3)
        idle()
        assertEquals(setOf("3"), SdkConfig.getInstance().getPendingCodes(owner.uid))
        assertEquals("guest", scooter.users[2])

        // The next connection resends the pending code, frees the guest's slot and empties the
        // pending set.
        connect()
        assertNull(scooter.users[2])
        assertEquals(emptySet<String>(), SdkConfig.getInstance().getPendingCodes(owner.uid))
    }
}
