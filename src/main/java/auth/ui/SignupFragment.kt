/*
 * Runs the email registration form with an email, a password and a confirmation field. Setup
 * matches LoginFragment, except that only EmailAuthManager gets this fragment as its callback.
 * Email and password are validated on each edit, while a confirmation error is cleared on edit and
 * checked again only on submit. A submit that passes every check in showsFormError calls
 * createUserWithEmail with the trimmed email and password. Failures show a sign-up message,
 * because onError is overridden here.
 */
package auth.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.SignupEmailBinding
import auth.EmailAuthManager
import com.google.android.material.snackbar.Snackbar
import it.hextech.stellantis.app.R
import it.belrolix.base.feature.startup.StartupPresenter
import it.belrolix.base.utils.widget.MessageUtils

class SignupFragment: StartupFragment() {

    lateinit var binding: SignupEmailBinding

    companion object {
        fun newInstance() = SignupFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        binding = SignupEmailBinding.inflate(layoutInflater)
        rootView = binding.root
        presenter = StartupPresenter(this)
        // Only the email manager is pointed at this screen. The Google and Apple managers keep
        // whatever callback they had.
        EmailAuthManager.instance.callback = this
        setupListeners()
        return rootView
    }

    private fun setupListeners() {
        this.binding.emailText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Clears a leftover email error once the address becomes valid. Invalid input gets
                // its message from showsEmailError.
                if (!showsEmailError() && this@SignupFragment.binding.emailLayout.error != null) {
                    this@SignupFragment.binding.emailLayout.error = null
                }
            }
        })
        this.binding.passwordText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Unlike on the login screen, the password is validated live, so an empty or short
                // value is flagged while the user types.
                if (!showsPasswordError() && this@SignupFragment.binding.passwordLayout.error != null) {
                    this@SignupFragment.binding.passwordLayout.error = null
                }
            }
        })
        this.binding.confirmPasswordText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // A mismatch error is not rechecked here. Editing the confirmation only removes
                // its message until the next submit.
                if (this@SignupFragment.binding.confirmPasswordLayout.error != null) {
                    this@SignupFragment.binding.confirmPasswordLayout.error = null
                }
            }
        })
        // The listener is set on the view named regManButton, which is the only trigger for the
        // sign-up request.
        this.binding.regManButton.setOnClickListener { v -> onSignupClick(v) }
    }

    private fun onSignupClick(v: View) {
    // Runs only when showsFormError finds no error. Errors are cleared and the values trimmed before
    // the request.
    if (!showsFormError()) {
        // All three layouts are cleared, because a mismatch sets errors on both password layouts.
        if (this.binding.passwordLayout.error != null) {
            this.binding.passwordLayout.error = null
        }
        if (this.binding.emailLayout.error != null) {
            this.binding.emailLayout.error = null
        }
        if (this.binding.confirmPasswordLayout.error != null) {
            this.binding.confirmPasswordLayout.error = null
        }
        val email = this.binding.emailText.text.toString().trim()
        val password = this.binding.passwordText.text.toString().trim()
        hideKeyboard(activity)
        EmailAuthManager.instance.createUserWithEmail(activity, email, password)
    }
}


    /**
     * The checks run in a fixed order: email, then password, then an empty confirmation, then a
     * match. Each runs only if the earlier ones passed, so at most one kind of error is set. The
     * match compares trimmed texts, so "secret1" against "secret2" marks both password layouts
     * with confirm_password_error_string.
     */
    private fun showsFormError(): Boolean {
        var hasError = showsEmailError()
        if (!hasError) {
            hasError = showsPasswordError()
        }
        if (!hasError) {
            hasError = showsEmptyError(this.binding.confirmPasswordText, this.binding.confirmPasswordLayout)
        }
        if (!hasError && !this.binding.passwordText.text.toString().trim()
                .equals(this.binding.confirmPasswordText.text.toString().trim())
        ) {
            hasError = true
            this.binding.passwordLayout.error =
                getString(R.string.confirm_password_error_string)
            this.binding.confirmPasswordLayout.error =
                getString(R.string.confirm_password_error_string)
        }
        return hasError
    }

    /**
     * Both the emptiness test and the length test use the untrimmed text. For example, "abc12" has
     * length 5 and gets the length error, while "abc123" passes.
     */
    fun showsPasswordError() : Boolean {

        var isErrorShown = false

        if (TextUtils.isEmpty(binding.passwordText.getText().toString())) {
            binding.passwordLayout.error = getString(R.string.empty_error_string)
            isErrorShown = true
        } else if (binding.passwordText.getText().toString().length < 6) {
            binding.passwordLayout.error = getString(R.string.password_lenght_error_string)
            isErrorShown = true
        }

        return isErrorShown
    }

    /**
     * This matches LoginFragment's email check. The empty test uses the raw text and the pattern
     * uses the trimmed text, so a value of only spaces gets EMAIL_ERROR_TEXT.
     */
    fun showsEmailError() : Boolean
    {

        var isErrorShown = false

        if (TextUtils.isEmpty(binding.emailText.getText().toString()))
        {
            binding.emailLayout.error = getString(R.string.empty_error_string)
            isErrorShown = true
        }
        else if (!Patterns.EMAIL_ADDRESS
                .matcher(binding.emailText.getText().toString().trim()).matches())
        {
            isErrorShown = true
            binding.emailLayout.error = getString(R.string.EMAIL_ERROR_TEXT)

        }

        return isErrorShown
    }

    /**
     * The progress content is hidden first, so the snackbar is not shown over a running progress
     * state. Only the message differs from StartupFragment.onError.
     */
    override fun onError() {
        activity.hideContent()
        MessageUtils.show(
            activity,
            getString(R.string.error_signup_email),
            Snackbar.LENGTH_LONG
        )
    }

}
