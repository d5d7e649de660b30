/*
 * Drives serial registration end to end in Robolectric. startMain signs a user in, lets a caller
 * seed data, and opens MainActivity, whose current fragment the screen extension reads. Each test
 * starts on ScooterRegistrationFragment. It feeds serials either as zxing scan results or through
 * the manual form, then checks the pairing screen or the snackbar and dialog errors. io work is
 * forced onto the trampoline scheduler for the whole test, and tearDown resets it.
 */
package app.registration

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import app.pairing.VehicleSerialFragment
import app.security2.idle
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import it.belrolix.base.feature.main.MainActivity
import it.hextech.stellantis.app.R
import it.hextech.stellantis.app.StandIns
import network.Scheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A new MainActivity for the user of email (after prepare, given his uid), in a StandIns.session(); the app's io work runs at once. */
internal fun startMain(email: String, prepare: (String) -> Unit = {}): MainActivity {
    // Trampoline runs io-scheduled work on the calling thread, so results are in place when each
    // call returns; whoever calls this must reset RxJavaPlugins afterwards.
    RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    // prepare runs after sign-in but before the activity exists, so whatever it stores is seen by
    // the first screen.
    prepare(StandIns.signIn(email).uid)
    // setup drives the activity through create, start and resume; idle then runs the main-looper
    // tasks posted during startup.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

/**
 * The fragment shown in main_container; the !! throws if none is attached.
 */
internal val MainActivity.screen get() = supportFragmentManager.findFragmentById(R.id.main_container)!!

/**
 * Message text of the most recently shown dialog; it fails if no dialog has been shown yet.
 */
internal fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

/** What the back end keeps, read as the signed-in user. */
internal fun backend() = Scheduler("http://127.0.0.1:${StandIns.BACKEND_PORT}/").vehicleService

@RunWith(RobolectricTestRunner::class)
class ScooterRegistrationTest {
    @get:Rule val session = StandIns.session()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // A freshly signed-in rider is expected to land on the registration screen.
        activity = startMain("rider@reg.test")
        assertTrue(activity.screen is ScooterRegistrationFragment)
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun aScannedCatalogueSerialOpensPairing() {
        // Tapping the QR icon without the camera permission asks for exactly that permission.
        activity.findViewById<View>(R.id.qricon).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // The grant is recorded before the result is delivered, so a recheck inside the callback
        // sees it and the scanner is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        scan("SC000000001")
        // A well-formed serial from the catalogue replaces the screen with VehicleSerialFragment
        // carrying that serial.
        assertEquals("SC000000001", (activity.screen as VehicleSerialFragment).getSerial().serial)
    }

    @Test
    fun badUnknownAndTakenSerialsShowTheirErrors() {
        val format = activity.getString(R.string.COD_TELAIO_ERROR_TEXT)
        // Granting up front lets the QR click go straight to the scanner without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.findViewById<View>(R.id.qricon).performClick()
        // A malformed serial gets the format error as a snackbar, not a dialog.
        scan("ABC123")
        assertEquals(format, snackbar())
        idle(5000) // the message bar goes

        // The manual button opens the typed entry form, which applies the same format check.
        activity.findViewById<View>(R.id.reg_man_button).performClick()
        idle()
        enter("ABC123")
        assertEquals(format, snackbar())
        // A well-formed serial that the back end does not know gives the lookup error dialog.
        enter("SC000000009")
        assertEquals(activity.getString(R.string.error_serial_lookup), dialogMessage())
        // The serial is registered to another account first; signing the rider in again makes him
        // the current user before he tries it.
        StandIns.owner("other@reg.test", "SC000000002")
        StandIns.signIn("rider@reg.test")
        enter("SC000000002")
        assertEquals(activity.getString(R.string.error_serial_in_use), dialogMessage())
        // After every error the user stays on the manual entry form.
        assertTrue(activity.screen is ManualSerialFragment)
    }

    /** zxing's CaptureActivity, started for its result, answers with the code's text. */
    private fun scan(text: String) {
        // Lets the click start the scanner before its intent is read.
        idle()
        // Takes the next activity started for a result and checks that it is zxing's
        // CaptureActivity before answering it.
        val scanner = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scanner.component!!.className)
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        idle()
    }

    private fun enter(serial: String) {
        // The manual form reuses the text_email field for the serial, and reg_man_button submits
        // it.
        activity.screen.requireView().findViewById<TextView>(R.id.text_email).text = serial
        activity.screen.requireView().findViewById<View>(R.id.reg_man_button).performClick()
        idle()
    }

    /**
     * Null when no snackbar text view exists or it is hidden, so a vanished message fails the
     * equality check.
     */
    private fun snackbar() =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.takeIf { it.isShown }?.text?.toString()
}
