/*
 * Reuses the add-user form for serial entry. The hint is swapped and the typed serial is validated
 * locally. Only a valid serial reaches the registration presenter; otherwise a short snackbar
 * shows the error.
 */
package app.registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.FragmentAddUserBinding
import com.google.android.material.snackbar.Snackbar
import it.belrolix.base.utils.widget.MessageUtils
import it.hextech.stellantis.app.R

/**
 * The serial typed by hand (on the add-user form), checked like a scanned code.
 */
class ManualSerialFragment : ScooterRegistrationFragment() {

    companion object {
        fun newInstance(): ManualSerialFragment = ManualSerialFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentAddUserBinding.inflate(inflater)
        binding.textEmailLayout.hint = getString(R.string.reg_serial_hint)
        binding.regManButton.setOnClickListener {
            val serial = binding.textEmail.text.toString().trim()
            // The whole trimmed text must be exactly 11 ASCII letters or digits: "ABC12345678"
            // passes, while a ten-character or hyphenated value fails.
            if (serial.matches(Regex("[A-Za-z0-9]{11}")))
                presenter.checkSerial(serial)
            else
                MessageUtils.show(activity, getString(R.string.COD_TELAIO_ERROR_TEXT), Snackbar.LENGTH_SHORT)
        }
        // The presenter is assigned after the listener is registered; the listener reads it only
        // on click, by which time this line has run.
        presenter = ScooterRegistrationPresenter(this)
        rootView = binding.root
        return rootView
    }
}
