/*
 * Checks the order of callbacks that the Apple and Google sign-in managers report, each appending
 * to one list, and what a sign-in leaves behind. The Apple attempt must report start then error
 * and save no login provider. Google then gets an empty intent and then one carrying a built
 * account, and only the latter signs a Firebase user in and stores its provider in the sdk_config
 * preferences.
 */
package auth

import android.content.Intent
import android.os.Looper
import android.util.Base64
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import it.belrolix.base.feature.login.LoginActivity
import it.hextech.stellantis.app.StandIns
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocialSignInTest {

    @get:Rule val session = StandIns.session()
    /**
     * Both managers share this list and nothing clears it, so the second assertion lists the Apple
     * calls as well.
     */
    private val calls = mutableListOf<String>()
    private val callback = object : AuthCallback {
        override fun onSuccess() { calls += "success" }
        override fun onError() { calls += "error" }
        override fun onRequestStarted() { calls += "start" }
    }

    /**
     * Returns null while no sign-in has stored a provider.
     */
    private fun provider() = RuntimeEnvironment.getApplication().getSharedPreferences("sdk_config", 0).getString("login_provider", null)

    @Test fun googleTokenSignsInAndRegistersTheLoginAndAppleReportsItsError() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get() // its login screen takes the callbacks
        AppleSignInManager.instance.callback = callback
        AppleSignInManager.instance.signIn(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("start", "error"), calls)
        assertNull(provider())

        // A token in three dot-separated parts, with the claims Base64-encoded in the middle; its
        // subject matches the account id.
        val idToken = "h." + Base64.encodeToString("{\"sub\":\"g-42\"}".toByteArray(), Base64.URL_SAFE) + ".s"
        // the library's factory (id, ID token, email, ...)
        val account = GoogleSignInAccount.zaa("g-42", idToken, "rider@gmail.test", null, null, null, null, 0L, "g-42", HashSet<com.google.android.gms.common.api.Scope>())
        GoogleSignInManager.instance.callback = callback
        // With no account in the intent, only an error is reported, with no start before it.
        GoogleSignInManager.instance.handleSignInResult(Intent())
        GoogleSignInManager.instance.handleSignInResult(Intent().putExtra("googleSignInAccount", account))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("start", "error", "error", "start", "success"), calls)
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("google.com:g-42 rider@gmail.test GOOGLE", "${user.uid} ${user.email} ${provider()}")
    }
}
