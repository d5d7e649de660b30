/*
 * Tests the terms screen that LoginActivity shows at startup for a signed-in user. Accept works
 * only with both switches on, stores the privacy version, and then moves on to sign-up or to
 * MainActivity depending on whether a profile was sent. Refusing, or a load failure, signs the
 * user out and finishes the activity.
 */
package app.legal

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.signup.SignUpFragment
import com.google.firebase.auth.FirebaseAuth
import it.belrolix.base.AppServices
import it.belrolix.base.feature.login.LoginActivity
import it.belrolix.base.feature.main.MainActivity
import it.hextech.stellantis.app.R
import it.hextech.stellantis.app.StandIns
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TermsAcceptanceFragmentTest {

    @get:Rule val session = StandIns.session()
    private lateinit var activity: LoginActivity

    /**
     * Builds LoginActivity with the intent and idles the main looper, so the first fragment is
     * attached before its view is read.
     */
    private fun open(intent: Intent): View {
        activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return top()!!.requireView()
    }

    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun loadedText(terms: View): String {
        val text = terms.findViewById<TextView>(R.id.terms_text)
        // The text arrives asynchronously, so wait until it is non-empty.
        StandIns.await { text.length() > 0 }
        return text.text.toString()
    }

    private fun View.on(vararg ids: Int) = apply { ids.forEach { findViewById<CompoundButton>(it).isChecked = true } }

    private fun View.bothOn(button: Int) = on(R.id.switch_privacy, R.id.switch_terms).findViewById<View>(button)

    @Test fun acceptEnablesWithBothSwitchesOnAndStoresTheVersionThenOpensProfileOrMain() {
        StandIns.signIn("accept@legal.test")
        var terms = open(StandIns.startup())
        assertTrue(loadedText(terms).contains("We keep your profile"))
        // Privacy alone, and then terms alone, each leave accept disabled.
        val accept = terms.on(R.id.switch_privacy).findViewById<View>(R.id.acc_button)
        assertFalse(accept.isEnabled)
        terms.findViewById<CompoundButton>(R.id.switch_privacy).isChecked = false
        terms.on(R.id.switch_terms)
        assertFalse(accept.isEnabled)
        terms.bothOn(R.id.acc_button).performClick()
        StandIns.await { top() is SignUpFragment }
        // The accepted version reaches the user record as "2".
        assertEquals("2", AppServices.accountPresenter.user.blockingFirst().pp_version)

        StandIns.signIn("done@legal.test")
        // Sending a profile first makes the same acceptance open MainActivity instead of sign-up.
        AppServices.accountPresenter.sendUserProfile("done@legal.test", "1990-05-17", "IT").blockingFirst()
        terms = open(StandIns.startup())
        loadedText(terms)
        terms.bothOn(R.id.acc_button).performClick()
        assertEquals(MainActivity::class.java.name, StandIns.next(activity).component!!.className)
    }

    @Test fun refusingOrAFailedLoadSignsOutAndCloses() {
        StandIns.signIn("refuse@legal.test")
        val intent = StandIns.startup()
        val terms = open(intent)
        loadedText(terms)
        terms.bothOn(R.id.ref_button).performClick()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(activity.isFinishing)

        StandIns.signIn("refuse@legal.test")
        // After StandIns.stop the load fails and an error dialog appears. Accept stays disabled
        // even with both switches on, and the dialog's positive button signs the user out and
        // finishes the activity.
        StandIns.stop()
        val failed = open(intent)
        StandIns.await { ShadowDialog.getLatestDialog() is AlertDialog }
        assertFalse(failed.bothOn(R.id.acc_button).isEnabled)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(activity.isFinishing)
    }
}
