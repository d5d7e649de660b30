/*
 * Runs the email login screen and starts Google and Apple sign-in. onCreateView inflates the
 * binding, creates a StartupPresenter and makes this fragment the callback of all three sign-in
 * managers. It then wires the listeners, which read the binding. The email field is checked on
 * every edit, while the password is checked only for emptiness, on submit. A valid submit sends
 * the trimmed values to EmailAuthManager, and the outcome comes back through the AuthCallback
 * methods inherited from StartupFragment.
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
import app.binding.LoginEmailBinding
import auth.AppleSignInManager
import auth.EmailAuthManager
import auth.GoogleSignInManager
import it.hextech.stellantis.app.R
import it.belrolix.base.feature.startup.StartupPresenter

/**
 * The class and setupListeners are open, so a subclass can replace the listener wiring while
 * keeping the same view setup.
 */
open class LoginFragment: StartupFragment() {
    /**
     * Assigned in onCreateView. Every listener and validator reads it, so none of them may run
     * before the view is created.
     */
    lateinit var binding: LoginEmailBinding

    companion object {
        fun newInstance() = LoginFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        binding = LoginEmailBinding.inflate(layoutInflater)

        rootView = binding.root

        // A new presenter is built on each view creation, with this fragment as its contract.
        // StartupFragment.onSuccess needs it.
        presenter = StartupPresenter(this)

        // Each manager holds a single callback, so whichever screen created its view last receives
        // the auth results.
        EmailAuthManager.instance.callback = this
        GoogleSignInManager.instance.callback = this
        AppleSignInManager.instance.callback = this

        // This must come after the binding is assigned, because each listener is attached to a
        // binding view.
        setupListeners()

        return rootView
    }
    open fun setupListeners() {
        this.binding.emailInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // A leftover error is cleared once the input becomes valid. While the input is
                // invalid, showsEmailError sets the message itself.
                if (!showsEmailError() && this@LoginFragment.binding.emailInputLayout.error != null) {
                    this@LoginFragment.binding.emailInputLayout.error = null
                }
            }
        })
        this.binding.passwordInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // No validation happens here. Editing only removes an old error, and an empty
                // password is reported only on submit.
                if (this@LoginFragment.binding.passwordInputLayout.error != null) {
                    this@LoginFragment.binding.passwordInputLayout.error = null
                }
            }
        })
        this.binding.buttonNext.setOnClickListener { v -> onLoginClick(v)}
        this.binding.buttonSignUp.setOnClickListener { v -> onSignupClick(v)}
        this.binding.buttonGoogle.setOnClickListener {
            // The Google intent goes through the activity's result launcher, and the returned data
            // is handed to GoogleSignInManager, which reports back to the registered callback.
            activity.activityResultLauncher.launch(activity.googleSignInClient.signInIntent) { GoogleSignInManager.instance.handleSignInResult(it.data!!) }
        }
        // Apple sign-in is left entirely to the manager, which is given the host activity.
        this.binding.buttonApple.setOnClickListener { AppleSignInManager.instance.signIn(activity) }
    }

    private fun onLoginClick(v: View) {
    // Runs only for a valid form. Both values are trimmed before the request.
    if (!showsFormError()) {
        // Errors are removed before the request, so no stale message stays visible while the
        // request runs.
        if (this.binding.passwordInputLayout.error != null) {
            this.binding.passwordInputLayout.error = null
        }
        if (this.binding.emailInputLayout.error != null) {
            this.binding.emailInputLayout.error = null
        }
        val email = this.binding.emailInput.text.toString().trim()
        val password = this.binding.passwordInput.text.toString().trim()
        // The keyboard is hidden before the request starts, so it does not cover the progress
        // content that onRequestStarted shows.
        hideKeyboard(activity)
        EmailAuthManager.instance.signInWithEmail(activity, email, password)
    }
}
    private fun onSignupClick(v: View) {
        // Sign-up replaces this screen with SignupFragment through the activity, rather than
        // stacking a new screen on it.
        activity.replaceFragment(SignupFragment.newInstance())
    }

    /**
     * The checks short-circuit, so the password is checked only when the email passes. For
     * example, with both fields empty, this call sets only the email error.
     */
    private fun showsFormError(): Boolean {
        var hasError = showsEmailError()
        if (!hasError) {
            hasError = showsEmptyError(this.binding.passwordInput, this.binding.passwordInputLayout)
        }
        return hasError
    }

    fun showsEmailError() : Boolean
    {

        var isErrorShown = false

        if (TextUtils.isEmpty(binding.emailInput.getText().toString()))
        {
            binding.emailInputLayout.setError( getString(R.string.empty_error_string))
            isErrorShown = true
        }
        else if (!Patterns.EMAIL_ADDRESS
                .matcher(binding.emailInput.getText().toString().trim())
                .matches())
        {
            isErrorShown = true
            binding.emailInputLayout.setError( getString(R.string.EMAIL_ERROR_TEXT))

        }

        return isErrorShown
    }
}
