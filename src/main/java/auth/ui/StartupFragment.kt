/*
 * Holds the auth-result and navigation handling shared by the login and sign-up screens. A request
 * goes from onRequestStarted, which shows the progress content, to onSuccess, onError, onReset or
 * onRetry. On success the presenter checks the user session and answers through the
 * PresenterContract routes, such as openMain or openProfile. Subclasses must set presenter in
 * onCreateView before any success arrives, and onDestroy detaches the fragment from the sign-in
 * managers.
 */
package auth.ui

import android.text.TextUtils
import auth.AppleSignInManager
import auth.AuthCallback
import auth.EmailAuthManager
import auth.GoogleSignInManager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import splash.PresenterContract
import it.hextech.stellantis.app.R
import it.belrolix.base.feature.startup.StartupPresenter
import it.belrolix.base.network.services.account.model.Countries
import it.belrolix.base.utils.widget.MessageUtils
import login.ui.BaseLoginFragment

open class StartupFragment : BaseLoginFragment(), AuthCallback, PresenterContract
{
    
    // This is lateinit and set only by subclasses. If onSuccess ran without it, it would throw
    // UninitializedPropertyAccessException.
    lateinit var presenter : StartupPresenter
    
    // Returns true when the field is empty and an error was set on the layout, and false
    // otherwise.
    fun showsEmptyError(
        inputField : TextInputEditText,
        inputLayout : TextInputLayout) : Boolean
    {
        // The raw text is checked, so a value made only of spaces counts as filled in.
        if (TextUtils.isEmpty(inputField.getText().toString()))
        {
            inputLayout.setError( getString(R.string.empty_error_string))
            
            return true ;
        }
    
        return false ;
    }

    override fun onReset() {
        resetScreen()
    }

    // The progress content is hidden and the form container is shown again, which puts the screen
    // back in its input state.
    private fun resetScreen() {
        activity.hideContent()
        activity.showContainer()
    }

    override fun onSuccess() {
        // requireContext throws if the fragment is no longer attached. The session check then
        // decides the next screen through the open methods below.
        this.presenter.checkUserSession(requireContext())
    }

    override fun onRetry() {
        // The same two calls as resetScreen are made, but in the opposite order.
        activity.showContainer()
        activity.hideContent()
    }

    override fun onError() {
        activity.hideContent()
        MessageUtils.show(activity, getString(R.string.error_login_email), Snackbar.LENGTH_LONG)
    }

    // This is left empty. Progress is shown through onRequestStarted and hideContent instead.
    override fun setLoading(loading: Boolean) {
    }

    // The presenter's routes: this screen is already the login, the others open in LoginActivity.
    override fun openLogin(displayError: Boolean) = if (displayError) onError() else onReset()

    override fun openMain() = activity.navigateToMain()

    // Both profile and privacy routes hide the progress content and then hand the countries to the
    // activity's matching screen.
    override fun openProfile(countries: Countries) = showSignUp(countries)

    override fun openPrivacy(countries: Countries) = showTerms(countries)

    override fun onRequestStarted() {
        activity.showContent()
    }

    // The sign-in managers outlive this screen: they let go of it as it goes
    override fun onDestroy() {
        super.onDestroy()
        if (EmailAuthManager.instance.callback === this) EmailAuthManager.instance.callback = null
        if (GoogleSignInManager.instance.callback === this) GoogleSignInManager.instance.callback = null
        if (AppleSignInManager.instance.callback === this) AppleSignInManager.instance.callback = null
    }

    override fun showSignUp(countries: Countries) {
        activity.hideContent()
        activity.showSignUp(countries)
    }

    override fun showTerms(countries: Countries) {
        activity.hideContent()
        activity.showTerms(countries)
    }

}
