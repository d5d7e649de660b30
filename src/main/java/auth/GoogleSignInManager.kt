/*
 * Turns the Intent returned by Google sign-in into a Firebase credential sign-in through one
 * shared instance. handleSignInResult pulls the account out of the Intent, and
 * firebaseAuthWithGoogle signs in with its ID token. The companion's onFirebaseAuthResult then
 * copies the email, registers the login and notifies the shared callback.
 */
package auth

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import it.belrolix.base.AppServices
import login.LoginProvider

/**
 * Gestore dell’autenticazione tramite Google per Firebase.
 * Implementato come Singleton thread-safe con `lazy`.
 */
class GoogleSignInManager private constructor() {

    private val auth = FirebaseAuth.getInstance()

    var callback: AuthCallback? = null

    /**
     * account is only passed through so the completion handler can use it.
     */
    private fun firebaseAuthWithGoogle(idToken: String, account: GoogleSignInAccount) {
        // The start event fires only once an account with a token exists. The error paths in
        // handleSignInResult reach onError without a preceding start.
        callback?.onRequestStarted()

        // The second argument is null, so only the ID token is sent and no access token.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener { onFirebaseAuthResult(account, idToken, it) }
    }

    fun handleSignInResult(data: Intent) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            // getResult throws ApiException when the Google step failed or was cancelled, and the
            // catch below turns that into onError.
            val account: GoogleSignInAccount? = task.getResult(ApiException::class.java)
            if (account != null) {
                // When the account carries no ID token, no Firebase call is made and no callback
                // event follows.
                account.idToken?.let { firebaseAuthWithGoogle(it, account) }
            } else {
                callback?.onError()
            }
        } catch (e: ApiException) {
            callback?.onError()
        }
    }

    /**
     * Lazy Singleton: thread-safe grazie a `lazy`.
     */
    companion object {
        val instance: GoogleSignInManager by lazy { GoogleSignInManager() }

        private fun onFirebaseAuthResult(
            account: GoogleSignInAccount,
            idToken: String,
            task: Task<*>
        ) {
            if (task.isSuccessful) {
                val user = FirebaseAuth.getInstance().currentUser
                // The email update is started but its task is not awaited, so registerLogin and
                // onSuccess run whatever its outcome.
                if (account.email != null && user != null) {
                    user.updateEmail(account.email as String)
                }
                // The same ID token is passed as both of the first two arguments.
                AppServices.accountPresenter.registerLogin(
                    idToken,
                    idToken,
                    LoginProvider.GOOGLE)
                instance.callback?.onSuccess()
            } else {
                instance.callback?.onError()
            }
        }
    }
}
