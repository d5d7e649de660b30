/*
 * Checks that the lock toggles on the settings screen, through ConnectedScooter's live scooter,
 * are enabled only while the scooter reports status 1. A user tap writes pinMode to the scooter,
 * and a change made by the scooter only moves the toggles and is never written back.
 */
package app.vehicle.security

import app.driving.ConnectedScooter
import app.security2.idle
import it.hextech.stellantis.app.R
import org.junit.Assert.assertEquals
import org.junit.Test

class SecurityFragmentTest : ConnectedScooter() {

    @Test
    fun aToggleWritesTheScootersLockOnlyWhileConnected() {
        // Status 0 should leave all four toggles disabled.
        scooter.apply { status = 0; pinMode = 0 }
        open(R.id.bottom_nav_setting)
        with(screen<SecurityFragment>().binding) {
            val toggles = listOf(buttonSecond, buttonThird, buttonFourth, buttonFifth)
            assertEquals(listOf(false, false, false, false), toggles.map { it.isEnabled })
            // Status 1 from the scooter enables the toggles.
            scooter.update { status = 1 }
            idle()
            assertEquals(listOf(true, true, true, true), toggles.map { it.isEnabled })
            // pinMode 0 is shown by the second toggle checked and the third unchecked.
            assertEquals(listOf(true, false), listOf(buttonSecond.isChecked, buttonThird.isChecked))

            // a tap: pressed while it clicks, released before the scooter answers
            buttonThird.isPressed = true
            buttonThird.performClick()
            buttonThird.isPressed = false
            idle()
            // The tap reached the scooter as pinMode 1.
            assertEquals(1, scooter.pinMode)
            assertEquals(listOf(false, true), listOf(buttonSecond.isChecked, buttonThird.isChecked))

            // the scooter's own change is shown, not written back
            scooter.update { pinMode = 0 }
            idle()
            assertEquals(listOf(true, false), listOf(buttonSecond.isChecked, buttonThird.isChecked))
            // The scooter's value stays 0, so the displayed change was not written back.
            assertEquals(0, scooter.pinMode)
        }
    }
}
