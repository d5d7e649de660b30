/*
 * Tests the code entry screen on a scooter that the ConnectedScooter base class has already
 * connected. Button presses build a code that confirm sends to the scooter, cancel clears the
 * code, and a LockEvent resets the buttons.
 */
package codeentry

import android.view.View
import app.driving.ConnectedScooter
import app.driving.DrivingModeFragment
import app.security2.idle
import com.google.android.material.bottomnavigation.BottomNavigationView
import events.LockEvent
import it.hextech.stellantis.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class CodeInputFragmentTest : ConnectedScooter() {

    // the drawer has views of the same ids
    private fun view(id: Int) = screen<CodeInputFragment>().requireView().findViewById<View>(id)
    private fun press(vararg ids: Int) = ids.forEach { view(it).performClick() }

    @Test
    fun sixPressesAndConfirmSendTheCodeAndTheAcceptanceShowsSuccess() {
        open(R.id.bottom_nav_storico)
        press(R.id.code_button_1, R.id.code_button_2, R.id.code_button_1, R.id.code_button_1, R.id.code_button_2, R.id.code_button_2)
        press(R.id.confirm_button); idle()
        // 0x80 or 0b110010 is 0b10110010, that is 178, the flags the scooter must hold after these
        // six presses.
        assertEquals(0x80 or 0b110010, scooter.codeFlags)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.codice_sblocco_success),
            dialog.findViewById<android.widget.TextView>(android.R.id.message).text.toString())
        // Once the code is sent, the first code box is hidden again.
        assertEquals(View.GONE, view(R.id.code_box_image_1).visibility)

        // OK returns to the dashboard beneath, its bottom entry selected; back there closes the app
        dialog.findViewById<View>(android.R.id.button1).performClick(); idle()
        assertTrue(screen<Any>() is DrivingModeFragment)
        assertEquals(R.id.bottom_nav_dash, activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelClearsTheCode() {
        open(R.id.bottom_nav_storico)
        val confirm = view(R.id.confirm_button)
        // After eight presses confirm is enabled; cancel must disable it and hide the first box
        // again.
        press(*IntArray(8) { R.id.code_button_2 })
        assertTrue(confirm.isEnabled)
        press(R.id.cancel_button)
        assertFalse(confirm.isEnabled)
        assertEquals(View.GONE, view(R.id.code_box_image_1).visibility)
        // These five presses come before the link event below, which must leave confirm disabled.
        press(*IntArray(5) { R.id.code_button_1 })
        activity.appInstance.eventBus.post(LockEvent()); idle() // the buttons follow the link again
        assertFalse(confirm.isEnabled)
        press(R.id.code_button_1, R.id.confirm_button); idle()
        // Only 0x80 remains, the first test's value without its low bits.
        assertEquals(0x80, scooter.codeFlags)
    }
}
