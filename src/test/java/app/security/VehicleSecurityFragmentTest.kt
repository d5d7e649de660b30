/*
 * Tests the vehicle users screen, reached through the menu, against the back end. setUp seeds the
 * owner's vehicle and eight slot passwords before MainActivity starts. Tests add and remove slot
 * emails through the form and AlertDialogs, then read the stored record through backend(). With
 * the scooter from StandIns they also check that a deleted slot is freed on the device, either at
 * once or when the link is made again.
 */
package app.security

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.registration.backend
import app.registration.screen
import app.registration.startMain
import app.security2.ADDRESS
import app.security2.BLENAME
import app.security2.VehicleBleManager
import app.security2.bluetoothOn
import app.security2.idle
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.plugins.RxJavaPlugins
import it.belrolix.base.AppServices
import it.belrolix.base.feature.main.MainActivity
import it.belrolix.base.network.services.vehicle.model.Vehicle
import it.belrolix.base.network.services.vehicle.model.VehicleData
import it.belrolix.base.network.services.vehicle.model.VehicleSecurity
import it.hextech.stellantis.app.R
import it.hextech.stellantis.app.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VehicleSecurityFragmentTest {
    @get:Rule val session = StandIns.session()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // an owner whose vehicle and slot passwords are on the server, the vehicle known as after the start
        activity = startMain("owner@users.test") { uid ->
            AppServices.vehicleRepository.updateVehicle(Vehicle("SC000000001", uid)).blockingFirst()
            // Slot passwords 1111 to 8888 in slot order; the deletion test later expects slot 2 to
            // keep 2222.
            AppServices.vehicleRepository.updateSecurity(VehicleSecurity(1111, 2222, 3333, 4444, 5555, 6666, 7777, 8888)).blockingFirst()
            AppServices.accountPresenter.vehicleData = VehicleData().apply { vehicle = AppServices.vehicleRepository.vehicles.blockingFirst()[0] }
        }
        // Opens the side menu, then its users entry, and idles so the users fragment is shown
        // before each test.
        activity.findViewById<View>(R.id.menu_icon).performClick()
        activity.findViewById<View>(R.id.menu_utenti).performClick()
        idle()
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun addingAndDeletingAUserAreStoredOnTheServer() {
        click(R.id.add_email2_button)
        // An address without a domain is refused with reg_email_invalid on the field's layout, and
        // nothing is sent.
        enter("friend@")
        assertEquals(activity.getString(R.string.reg_email_invalid), view<TextInputLayout>(R.id.text_email_layout).error)
        enter("friend@example.com")
        tapOk()
        assertEquals("friend@example.com", security().email2)
        assertEquals("friend@example.com", view<TextView>(R.id.email2_text).text.toString())

        click(R.id.delete_email2_button)
        assertEquals("friend@example.com", security().email2) // it asks first
        tapOk()
        // The first OK confirms the deletion; a second dialog follows and needs its own OK.
        tapOk()
        assertNull(security().email2)
        // Deleting a user clears only the email; the slot's password stays on the server.
        assertEquals("2222", security().pwd2)
        assertEquals(View.VISIBLE, view<View>(R.id.add_email2_button).visibility)

        // Slot 7 is checked too, so the last slots are wired like the second.
        click(R.id.add_email7_button)
        enter("late@example.com")
        tapOk()
        assertEquals("late@example.com", view<TextView>(R.id.email7_text).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.delete_email7_button).visibility)
    }

    @Test
    fun aDeletedUsersSlotIsFreedOnTheScooterAtOnceOrAtTheNextConnection() {
        val scooter = StandIns.scooter(ADDRESS, BLENAME)
        // Gives the scooter 1111, 2222 and so on up to 8888, matching the server's passwords so
        // the app can link.
        for (i in 0..7) scooter.passwords[i] = 1111 * (i + 1)
        // Runs twice: first with the link up, then with the link dropped before the deletion.
        for (linkDown in listOf(false, true)) {
            // Index 2 is the third slot, the one behind email3.
            scooter.users[2] = "guest"
            click(R.id.add_email3_button)
            enter("guest@example.com")
            tapOk()
            bluetoothOn(activity)
            if (linkDown) VehicleBleManager.getInstance()!!.disconnectDevice()
            click(R.id.delete_email3_button)
            tapOk()
            // With the link up the slot is freed at once; with it down the user stays on the
            // scooter.
            assertEquals(if (linkDown) "guest" else null, scooter.users[2])
            // Reconnecting sends the pending deletion, so in both rounds the slot ends empty.
            if (linkDown) bluetoothOn(activity)
            assertNull(scooter.users[2])
            // Closes the last dialog so the next round starts from the plain users screen.
            tapOk()
        }
    }

    /**
     * First security record on the server, read with the presenter's current token.
     */
    private fun security() = backend().getSecurity(AppServices.accountPresenter.authToken).blockingFirst()[0]

    /**
     * Looks views up inside the current screen, not the whole activity, since ids such as
     * text_email also occur elsewhere.
     */
    private fun <T : View> view(id: Int) = activity.screen.requireView().findViewById<T>(id)

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    private fun enter(email: String) {
        view<TextView>(R.id.text_email).text = email
        click(R.id.reg_man_button)
    }

    private fun tapOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
}
