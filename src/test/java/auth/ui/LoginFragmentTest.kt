/*
 * Exercises the login and sign-up forms that LoginActivity shows in R.id.container: field checks,
 * email login, sign-up, and the Google and Apple buttons. Each test reads the top fragment after
 * idling the main looper, fills its binding's views and clicks. It then checks one of these: an
 * error set on a TextInputLayout, a snackbar message, the next activity started, or the terms
 * screen replacing the form with a Firebase user signed in.
 */
package auth.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.widget.TextView
import app.legal.TermsAcceptanceFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import it.belrolix.base.feature.login.LoginActivity
import it.belrolix.base.feature.main.MainActivity
import it.hextech.stellantis.app.R
import it.hextech.stellantis.app.StandIns
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {

    @get:Rule val session = StandIns.session()
    private lateinit var activity: LoginActivity

    @Before fun setUp() {
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /**
     * Idling first commits pending fragment transactions before the container is read. Callers
     * cast the result to the screen they expect, so a wrong screen fails with a
     * ClassCastException.
     */
    private fun top(): Any? {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.container)
    }

    /**
     * A null error becomes the text "null" through Kotlin's nullable toString, so a missing error
     * fails the comparison rather than throwing.
     */
    private fun assertError(message: Int, field: TextInputLayout) = assertEquals(activity.getString(message), field.error.toString())

    /**
     * Snackbars appear asynchronously, so this waits for the snackbar text view to exist and keeps
     * it for the check.
     */
    private fun assertMessage(message: Int) {
        var bar: TextView? = null
        StandIns.await { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).also { bar = it } != null }
        assertEquals(activity.getString(message), bar!!.text.toString())
    }

    /**
     * Clicks sign-up on the login form and returns the binding of the screen that replaces it.
     */
    private fun signupForm() = (top() as LoginFragment).binding.buttonSignUp.performClick().let { (top() as SignupFragment).binding }

    @Test fun formChecksShowTheirMessagesOnTheFields() {
        val login = (top() as LoginFragment).binding
        login.buttonNext.performClick()
        assertError(R.string.empty_error_string, login.emailInputLayout)
        // No click follows, so the format error is set as the text changes, and a valid address
        // clears it the same way.
        login.emailInput.setText("not-an-email")
        assertError(R.string.EMAIL_ERROR_TEXT, login.emailInputLayout)
        login.emailInput.setText("rider@login.test")
        assertNull(login.emailInputLayout.error)
        login.buttonNext.performClick()
        assertError(R.string.empty_error_string, login.passwordInputLayout)

        val signup = signupForm()
        signup.emailText.setText("rider@login.test")
        // Five characters get the length error while typing; the next line's six characters pass.
        signup.passwordText.setText("abc12")
        assertError(R.string.password_lenght_error_string, signup.passwordLayout)
        signup.passwordText.setText("abc123")
        signup.regManButton.performClick()
        assertError(R.string.empty_error_string, signup.confirmPasswordLayout)
        // abc123 against abc124: the mismatch error is expected on both password fields.
        signup.confirmPasswordText.setText("abc124")
        signup.regManButton.performClick()
        assertError(R.string.confirm_password_error_string, signup.passwordLayout)
        assertError(R.string.confirm_password_error_string, signup.confirmPasswordLayout)
        // None of the failed checks created or signed in a Firebase user.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test fun loginWithAWrongPasswordShowsTheErrorAndWithTheRightOneOpensMain() {
        StandIns.owner("known@login.test", null)
        // Signing out means it is the form's login, not an earlier session, that opens the main
        // screen.
        FirebaseAuth.getInstance().signOut()
        val login = (top() as LoginFragment).binding
        login.emailInput.setText("known@login.test")
        login.passwordInput.setText("wrong1")
        login.buttonNext.performClick()
        assertMessage(R.string.error_login_email)

        login.passwordInput.setText("secret")
        login.buttonNext.performClick()
        assertEquals(MainActivity::class.java.name, StandIns.next(activity).component!!.className)
    }

    @Test fun signUpOfATakenEmailShowsTheErrorAndOfANewOneOpensTheTerms() {
        // The taken account is created directly in Firebase, then signed out so the form starts
        // with no user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("taken@login.test", "abc123")
        FirebaseAuth.getInstance().signOut()
        val signup = signupForm()
        signup.emailText.setText("taken@login.test")
        signup.passwordText.setText("abc123")
        signup.confirmPasswordText.setText("abc123")
        signup.regManButton.performClick()
        assertMessage(R.string.error_signup_email)

        // Only the email changes; the passwords still match, so this click tries sign-up again.
        signup.emailText.setText("new@login.test")
        signup.regManButton.performClick()
        // Sign-up completes asynchronously; the terms fragment replacing the form marks that it
        // finished.
        StandIns.await { top() is TermsAcceptanceFragment }
        assertEquals("new@login.test", FirebaseAuth.getInstance().currentUser!!.email)
    }

    @Test fun googleButtonStartsThePickerWhoseAccountSignsInToTheTerms() {
        (top() as LoginFragment).binding.buttonGoogle.performClick()
        // filterEquals compares action, data, type, class and categories but not extras, so this
        // checks that the Google client's own sign-in intent was started for a result.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(asked.filterEquals(activity.googleSignInClient.signInIntent))
        val token = "h." + Base64.encodeToString("{\"sub\":\"g-7\",\"email\":\"g7@login.test\"}".toByteArray(), Base64.URL_SAFE) + ".s"
        val account = GoogleSignInAccount.zaa("g-7", token, "g7@login.test", null, null, null, null, 0L, "g-7", emptySet<Scope>())
        // Hands the account back as if the picker returned RESULT_OK, through the activity's
        // normal result handling.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        StandIns.await { top() is TermsAcceptanceFragment }
        assertEquals("g7@login.test", FirebaseAuth.getInstance().currentUser!!.email)
    }

    @Test fun appleButtonSignsInTheEmailThePageIsGivenAndOpensTheTerms() {
        // The email set here is the one the Apple sign-in is expected to use; finally clears this
        // JVM-wide property even if the wait fails.
        System.setProperty("apple", "a7@login.test")
        try {
            (top() as LoginFragment).binding.buttonApple.performClick()
            StandIns.await { top() is TermsAcceptanceFragment }
        } finally {
            System.clearProperty("apple")
        }
        val provider = activity.getSharedPreferences("sdk_config", 0).getString("login_provider", null)
        // The uid joins the provider id and the email, and the stored provider name is APPLE.
        assertEquals("apple.com:a7@login.test APPLE", FirebaseAuth.getInstance().currentUser!!.uid + " " + provider)
    }
}
