/*
 * Signs a user into Firebase with Apple through one shared instance. signIn first reuses a pending
 * auth result if one exists and otherwise starts the Apple provider flow. A successful provider
 * result goes to the companion's onAppleSignInResult, which registers the login and reports to the
 * shared callback. Set callback before calling signIn, or the start, success and error events are
 * lost.
 */
package auth

import android.app.Activity
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import it.belrolix.base.AppServices
import login.LoginProvider

/**
 * Gestore dell’autenticazione tramite Apple per Firebase.
 * Utilizza un Singleton thread-safe con `lazy`.
 */
class AppleSignInManager private constructor() {

    private val auth = FirebaseAuth.getInstance()

    /**
     * The builder is kept and reused, and a new provider is built from it on each attempt, always
     * asking for the email and name scopes.
     */
    private val providerBuilder = OAuthProvider.newBuilder("apple.com").apply {
        setScopes(listOf("email", "name"))
        addCustomParameter("locale", "it")
    }

    /**
     * This one listener is shared by all callers, and assigning it replaces the previous one.
     */
    var callback: AuthCallback? = null

    private fun signInWithApple(activity: Activity) {
        auth.startActivityForSignInWithProvider(activity, providerBuilder.build())
            .addOnSuccessListener { onAppleSignInResult(it) }
            .addOnFailureListener { callback?.onError() }
    }

    fun signIn(activity: Activity) {
        // The start event fires before either branch, so callers see it even when a pending result
        // is reused.
        callback?.onRequestStarted()

        // A pending result left by an earlier flow is used first. If it fails, or carries no user,
        // a fresh sign-in starts instead.
        val pending = auth.pendingAuthResult

        if (pending != null) {
            pending.addOnSuccessListener { result ->
                if (result.user != null) {
                    // This path reports success directly and does not call registerLogin.
                    callback?.onSuccess()
                } else {
                    signInWithApple(activity)
                }
            }
            .addOnFailureListener { signInWithApple(activity) }
        } else {
            signInWithApple(activity)
        }
    }

    companion object {

        val instance: AppleSignInManager by lazy { AppleSignInManager() }

        /**
         * The callback is read through instance when the task finishes, so it reaches whatever
         * callback is set at that moment.
         */
        private fun onAppleSignInResult(authResult: AuthResult) {
            if (authResult.user != null) {
                AppServices.accountPresenter.registerLogin(
                    "",
                    "",
                    LoginProvider.APPLE)
                instance.callback?.onSuccess()
            } else {
                instance.callback?.onError()
            }
        }
    }
}
