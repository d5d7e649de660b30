package auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import it.belrolix.base.AppServices
import login.LoginProvider

/**
 * Gestore autenticazione tramite email/password per Firebase.
 * Implementato come Singleton thread-safe con `lazy`.
 */
class EmailAuthManager private constructor() {

    private val auth = FirebaseAuth.getInstance()

    var callback: AuthCallback? = null

    /**
     * The completion listener is bound to the activity. If the activity stops before the task
     * finishes, the listener is removed and no callback fires.
     */
    fun signInWithEmail(activity: Activity, email: String, password: String) {
        callback?.onRequestStarted()
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(activity) { onEmailSignInResult(it) }
    }

    fun createUserWithEmail(activity: Activity, email: String, password: String) {
        callback?.onRequestStarted()
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(activity) { onCreateUserResult(it) }
    }

    companion object {

        val instance: EmailAuthManager by lazy { EmailAuthManager() }

        /**
         * Success needs both a successful task and a current user. If either is missing,
         * onError is called. registerLogin always runs before onSuccess.
         */
        private fun onEmailSignInResult(task: Task<*>) {
            if (task.isSuccessful) {
                val user = FirebaseAuth.getInstance().currentUser
                if (user != null) {
                    AppServices.accountPresenter.registerLogin(
                        "",
                        "",
                        LoginProvider.EMAIL)
                    instance.callback?.onSuccess()
                } else {
                    instance.callback?.onError()
                }
            } else {
                instance.callback?.onError()
            }
        }

        /**
         * Uses the same rule as sign-in: success plus a current user, or onError.
         */
        private fun onCreateUserResult(task: Task<*>) {
            if (task.isSuccessful) {
                val user = FirebaseAuth.getInstance().currentUser
                if (user != null) {
                    AppServices.accountPresenter.registerLogin(
                        "",
                        "",
                        LoginProvider.EMAIL)
                    instance.callback?.onSuccess()
                } else {
                    instance.callback?.onError()
                }
            } else {
                instance.callback?.onError()
            }
        }
    }
}
