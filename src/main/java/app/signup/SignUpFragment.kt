/*
 * Runs a sign-up form that collects an email, a country and a birth date, checks them and passes
 * them to SignUpPresenter. onCreateView inflates the binding, builds locale-based date formats,
 * creates the presenter and then wires the listeners. The country and date pickers store the
 * chosen objects in country and birthDate and write display text into the inputs. On submit,
 * showsFormError checks only the text. The stored values are then formatted for the API and sent
 * through the presenter, which calls onRegistrationSuccess after a successful reply.
 */
package app.signup

import android.app.DatePickerDialog
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import app.binding.FbProfileBinding
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import it.hextech.stellantis.app.R
import it.belrolix.base.AppServices
import it.belrolix.base.network.services.account.model.Countries
import it.belrolix.base.network.services.account.model.Country
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import login.ui.BaseLoginFragment

class SignUpFragment : BaseLoginFragment() {
    // Kept in the arguments, so the screen the system restores still has them
    val countries: Countries get() = requireArguments().getSerializable("countries") as Countries
    /**
     * Assigned in onCreateView; reading it earlier throws because it is lateinit.
     */
    lateinit var binding : FbProfileBinding
    /**
     * Assigned only by onCountrySelected and stays null until a country is picked.
     */
    var country: Country? = null
    /**
     * Both formats are built in onCreateView with the device locale. The display form reads like
     * 05/03/1990 and the API form like 1990-03-05.
     */
    private var displayDateFormat : DateFormat? = null
    private var apiDateFormat : DateFormat? = null
    /**
     * Written by onDateSet, and also used as the picker's starting date when reopened.
     */
    private var birthDate: Date? = null

    /**
     * Created in onCreateView. Before that it is null, and the safe call in onSubmitClicked skips
     * the request.
     */
    var presenter: SignUpPresenter? = null
        private set

    private fun hasEmailError(): Boolean {
        var hasError = false

        // we considered an empty email an error.
        // if there is not then the pattern becomes mandatory if the field is not empty
        if(TextUtils.isEmpty(binding.thirdInput.getText().toString())) {
            binding.thirdInputLayout.setError(getString(R.string.empty_error_string))
            hasError = true
        }

        if(!hasError) {
            val email = binding.thirdInput.getText().toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                binding.thirdInputLayout.setError(getString(R.string.EMAIL_ERROR_TEXT))
                hasError = true
            }
        }

        return hasError
    }

    private fun setupListeners() {

        // Autocomplete the thirdInput field with the user's email, if available
        val currentUser = FirebaseAuth.getInstance().currentUser
        // This runs before the email watcher is attached, so the prefilled address is not checked
        // as it is set.
        currentUser?.let { user ->
            user.email?.let {
                email -> binding.thirdInput.setText(email)
            }
        }

        // the country is picked when the field gains focus
        binding.textCountry.setOnFocusChangeListener({ v ,hasFocus -> onCountryFocusChanged(v, hasFocus) })

        binding.thirdInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // hasEmailError sets the error itself when the text is invalid. Each keystroke
                // therefore shows an error for bad input and clears an earlier one once the input
                // is valid.
                if (!hasEmailError() && (binding.thirdInputLayout.error != null)) {
                    binding.thirdInputLayout.error = null
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        binding.textCountry.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any edit, including text set by onCountrySelected, clears the error without
                // checking the text again.
                if (binding.textCountryLayout.error != null) {
                    binding.textCountryLayout.error = null
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        binding.textBirthdate.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (binding.textBirthdateLayout.error != null) {
                    binding.textBirthdateLayout.error = null
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        binding.button.setOnClickListener { view ->
            this.onSubmitClicked(view)
        }

        // The field can't take focus, so no keyboard opens; a tap opens the date picker instead.
        binding.textBirthdate.setFocusable(false)
        binding.textBirthdate.setOnClickListener { view ->
            this.onBirthdateClicked(view)
        }
    }

    private fun onCountryFocusChanged(v: View, hasFocus:Boolean) {

        // if the field gains focus, let the user pick the Country
        if(hasFocus) {
            // Clearing focus lets the next focus gain open the picker again.
            activity.showCountryPicker(countries, { country -> onCountrySelected(country) })

            v.clearFocus()
        }

    }


    // called when a Country is picked
    private fun onCountrySelected(country: Country) {
        this.country = country
        binding.textCountry.setText(country.getCountry())
    }

    private fun onSubmitClicked(view: View) {

        // Runs only for a valid form.
        if(!showsFormError()) {

            if (binding.textCountryLayout.error != null) {
                binding.textCountryLayout.error = null
            }
            if (binding.thirdInputLayout.error != null) {
                binding.thirdInputLayout.error = null
            }
            if (binding.textBirthdateLayout.error != null) {
                binding.textBirthdateLayout.error = null
            }

            val email = binding.thirdInput.getText().toString().trim()
            // Relies on country and birthDate having been set by the pickers; showsFormError checks
            // only the field text, and a null here throws.
            val countryCode = country!!.getCountryCode().uppercase(Locale.ROOT)
            // For example, "it" becomes "IT" and the date becomes 1990-03-05. Locale.ROOT keeps
            // the upper-casing the same on every device locale.
            val apiBirthDate = apiDateFormat!!.format(birthDate!!)
            // The keyboard is hidden before the request starts.
            hideKeyboard(activity)
            presenter?.submitSignUp(email, apiBirthDate, countryCode)

        }
    }

    private fun onBirthdateClicked(view: View) {
        showDatePicker()
    }

    private fun isFieldEmpty(input: TextInputEditText, inputLayout : TextInputLayout) : Boolean {
        // The field counts as empty only with no text at all; whitespace passes.
        if(TextUtils.isEmpty(input.getText().toString())) {
            inputLayout.setError(getString(R.string.empty_error_string))
            return true
        }
        return false
    }

    private fun showDatePicker() {
        // Set the initial date to the chosen birth date
        // If no birth date was chosen yet, use today's date
        val calendar = Calendar.getInstance()
        birthDate?.let { calendar.setTime(it) }
        val year = calendar.get( Calendar.YEAR )
        val month = calendar.get( Calendar.MONTH )
        val day = calendar.get( Calendar.DAY_OF_MONTH )

        // Date Select Listener.
        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            onDateSet(view, year, monthOfYear, dayOfMonth)
        }

        // Show the DatePickerDialog
        val picker = DatePickerDialog(
            activity,
            dateSetListener,
            year,
            month,
            day )
        // the user must be at least 16 years old
        val latestBirthDate = Calendar.getInstance()
        // Any date later than the same day sixteen years ago is disabled in the picker.
        latestBirthDate.add(Calendar.YEAR, -16)
        picker.getDatePicker().setMaxDate( latestBirthDate.timeInMillis )
        picker.setTitle(R.string.INS_BIRTHDATE_HINT)
        picker.show()
    }

    private fun onDateSet(view: DatePicker, year : Int, monthOfYear : Int, dayOfMonth : Int) {
        val calendar = Calendar.getInstance()
        // set() leaves the milliseconds untouched, so zeroing the time first gives exactly local
        // midnight of the chosen day.
        calendar.setTimeInMillis(0)
        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0)
        val chosenDate = calendar.getTimeInMillis()
        birthDate = Date(chosenDate)

        binding.textBirthdate.setText(displayDateFormat!!.format(birthDate!!))
        if(binding.textBirthdateLayout.error != null) {
            binding.textBirthdateLayout.error = null
        }
    }

    private fun showsFormError() : Boolean {
        // The || stops at the first failure, in the order email, birth date, country, so only the
        // first failing field shows its error.
        var hasError = hasEmailError()
        hasError = hasError || isFieldEmpty(binding.textBirthdate, binding.textBirthdateLayout)
        hasError = hasError || isFieldEmpty(binding.textCountry, binding.textCountryLayout)
        return hasError
    }

    /**
     * Called by the presenter only after a 2xx reply.
     */
    fun onRegistrationSuccess() {
        // set country selection
        // Throws if no country was picked.
        AppServices.accountPresenter.setCountry(country!!)

        activity.navigateToMain()
    }

    companion object Factory {
        /**
         * Countries must be passed here, because the countries getter reads them back from the
         * arguments.
         */
        fun create(countries: Countries) : SignUpFragment {
            return SignUpFragment().apply { arguments = Bundle().apply { putSerializable("countries", countries) } }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // No container is passed to inflate.
        binding = FbProfileBinding.inflate(layoutInflater)
        rootView = binding.root


        // On API 24 and above the first configured locale is used; older versions use the single
        // configuration locale.
        val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requireContext().resources.configuration.locales[0]
        } else {
            requireContext().resources.configuration.locale
        }
        // This changes the process-wide default locale, which affects every later default-locale
        // format in the app.
        Locale.setDefault(locale)
        displayDateFormat = SimpleDateFormat("dd/MM/yyyy", locale)
        apiDateFormat = SimpleDateFormat("yyyy-MM-dd", locale)

        // The presenter is created before the listeners are attached, so a submit tap always finds
        // it.
        presenter = SignUpPresenter(this)
        setupListeners()
        return rootView
    }

    override fun onPause() {
        super.onPause()
        // Back blocking is on only while the fragment is resumed.
        activity.setBlockingBack(false)
    }

    override fun onResume() {
        super.onResume()
        activity.setBlockingBack(true)
    }
}
