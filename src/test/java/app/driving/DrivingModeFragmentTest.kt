/*
 * Drives the dashboard fragment against a connected scooter. Its labels track the scooter's
 * values, the floating button opens a blurred mode picker, the status row toggles ignition, and a
 * long press enters pedestrian mode. Nothing reaches the scooter until it reports ready, and the
 * help overlay stays dismissed.
 */
package app.driving

import android.view.View
import app.security2.idle
import config.SdkConfig
import it.hextech.stellantis.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DrivingModeFragmentTest : ConnectedScooter() {

    private val dash get() = screen<DrivingModeFragment>()
    private val blur get() = activity.findViewById<View>(R.id.blurView)
    /**
     * Robolectric's shadow tells which drawable resource the button's icon was created from.
     */
    private fun fabIcon() = shadowOf(dash.binding.fab.drawable).createdFromResId
    private fun tap(id: Int) = dash.binding.spacer.findViewById<View>(id).performClick().also { idle() }

    @Test
    fun showsTheScooterAndDrivesItsModeAndIgnition() {
        // Battery 45 shows as 45%, distance 1500 as 2 km and rideTime 125 as 02:05, while a later
        // 950 stays in metres.
        scooter.apply { battery = 45; distance = 1500; rideTime = 125; speedMode = 2; ignition = 0 }
        open(R.id.bottom_nav_dash)
        with(dash.binding) {
            assertEquals(listOf("45%", "2 km", "02:05", activity.getString(R.string.off)),
                listOf(title, subtitle, footer, label).map { it.text.toString() })
            assertEquals(R.drawable.ic_normal, fabIcon())
            scooter.update { battery = 60; distance = 950 }
            idle()
            assertEquals("60%", title.text.toString())
            assertEquals("950 m", subtitle.text.toString())

            // Opening the picker shows the blur and the button row. Sport then sends speed mode 3,
            // swaps the icon and closes the picker.
            fab.performClick(); idle()
            assertEquals(View.VISIBLE, blur.visibility)
            assertEquals(View.VISIBLE, spacer.visibility)
            tap(R.id.sport_button)
            assertEquals(3, scooter.speedMode)
            assertEquals(R.drawable.ic_sport, fabIcon())
            assertEquals(View.GONE, blur.visibility)
            assertFalse(dash.overlayShown)

            // The status row turns ignition from 0 to 1, and the label then reads on.
            statusRow.performClick(); idle()
            assertEquals(1, scooter.ignition)
            assertEquals(activity.getString(R.string.on), label.text.toString())
        }
    }

    @Test
    fun nothingIsSentUntilTheScooterIsReady() {
        // With status 0 the picker stays closed and no gesture changes speedMode 1 or ignition 0.
        // After status becomes 1, the same tap reaches the scooter.
        scooter.apply { status = 0; speedMode = 1; ignition = 0 }
        open(R.id.bottom_nav_dash)
        with(dash.binding) {
            fab.performClick(); idle()
            assertEquals(View.GONE, blur.visibility)
            fab.performLongClick(); statusRow.performClick(); tap(R.id.sport_button)
            assertEquals(listOf(1, 0), listOf(scooter.speedMode, scooter.ignition))

            scooter.update { status = 1 }
            idle()
            statusRow.performClick(); idle()
            assertEquals(1, scooter.ignition)
        }
    }

    @Test
    fun pedestrianBlinksAndATapLeavesItForEco() {
        scooter.speedMode = 3
        open(R.id.bottom_nav_dash)
        val fab = dash.binding.fab
        // The long press is handled and sends 0, pedestrian, starting an animation. A tap then
        // sends eco, 1, without opening the picker, and stops the animation.
        assertTrue(fab.performLongClick()); idle()
        assertEquals(0, scooter.speedMode)
        assertEquals(DriveMode.PEDESTRIAN, dash.mode)
        assertNotNull(fab.animation)
        assertEquals(R.drawable.ic_eco, fabIcon())

        fab.performClick(); idle()
        assertEquals(1, scooter.speedMode)
        assertEquals(View.GONE, blur.visibility)
        assertNull(fab.animation)
    }

    @Test
    fun helpOverlayShowsUntilDismissedOnce() {
        SdkConfig.getInstance().setHelpSeen(false)
        open(R.id.bottom_nav_dash)
        val help = dash.binding.container
        assertEquals(View.VISIBLE, help.visibility)
        dash.binding.actionButton.performClick(); idle()
        assertEquals(View.GONE, help.visibility)
        main.pause().resume()
        assertEquals(View.GONE, help.visibility)
        assertFalse(dash.isOpen)
    }
}
