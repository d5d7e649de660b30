package auth.ui

import android.text.TextUtils
import auth.AuthCallback
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import contract.PresenterContract
import it.hextech.stellantis.app.R
import it.belrolix.base.feature.startup.StartupPresenter
import it.belrolix.base.network.services.account.model.Countries
import it.belrolix.base.utils.widget.MessageUtils
import login.ui.BaseLoginFragment

/**
 * Shared base for the email login and signup screens. It receives auth results as AuthCallback and
 * presenter updates as PresenterContract.
 */
open class StartupFragment : BaseLoginFragment(), AuthCallback, PresenterContract
{
    
    lateinit var presenter : StartupPresenter
    
    // Returns true when the field is empty and an error was set on the layout, and false
    // otherwise. Callers treat true as "invalid".
    fun validateNotEmpty(
        inputField : TextInputEditText,
        inputLayout : TextInputLayout) : Boolean
    {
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

    private fun resetScreen() {
        activity.hideLoading()
        activity.clearInputs()
    }

    // After authentication succeeds, the presenter takes over the session check.
    override fun onSuccess() {
        this.presenter.checkUserSession(requireContext())
    }

    override fun onRetry2() {
        activity.resetFlow()
        activity.hideLoading()
    }

    override fun onError() {
        activity.hideLoading()
        MessageUtils.showMessage(activity, getString(R.string.error_login_email), 0)
    }

    override fun setLoading(loading: Boolean) {
    }

    override fun navigateBack() {
        activity.finishFlow()
    }

    override fun showCountry(country: Countries) {
        activity.hideLoading()
        activity.displayCountry(country)
    }

    override fun showCountryPicker(country: Countries) {
        activity.hideLoading()
        activity.showCountryDialog(country)
    }

}
