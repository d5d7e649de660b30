/*
 * Validates a typed email and writes it into the vehicle security field chosen by the slot
 * argument. It then sends the record to the server, showing loading until the reply. Success opens
 * a dialog that goes back; a failed status or error shows the error.
 */
package app.security

import android.content.DialogInterface
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.background.IoScheduler
import app.binding.FragmentAddUserBinding
import app.dialog.AppDialogs
import app.disposable.Disposable
import app.mainthread.MainScheduler
import app.observer.Observer
import fragments.BaseFragment
import it.belrolix.base.AppServices
import it.hextech.stellantis.app.R
import retrofit2.Response

/**
 * Adds the user with the typed email to one security slot (2 to 8) and saves the record on the
 * server.
 */
class AddUserFragment : BaseFragment() {

    companion object {
        /**
         * The slot travels in the arguments bundle, so it survives the fragment being recreated.
         */
        fun newInstance(slot: Int): AddUserFragment {
            val fragment = AddUserFragment()
            fragment.arguments = Bundle().apply { putInt("slot", slot) }
            return fragment
        }
    }

    lateinit var binding: FragmentAddUserBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAddUserBinding.inflate(inflater)
        binding.regManButton.setOnClickListener { saveEmail(binding.textEmail.text.toString().trim()) }
        rootView = binding.root
        return rootView
    }

    private fun saveEmail(email: String) {
        // The email arrives trimmed; an invalid one sets the field error and sends nothing.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            binding.textEmailLayout.error = getString(R.string.reg_email_invalid)
            return
        }
        binding.textEmailLayout.error = null
        // With no vehicle data or no security record the method stops silently, with no loading
        // shown.
        val security = AppServices.accountPresenter.vehicleData?.security ?: return
        // A missing slot argument reads as 0 and, like any value outside 2 to 8, hits the else
        // branch and saves nothing.
        when (requireArguments().getInt("slot")) {
            2 -> security.email2 = email
            3 -> security.email3 = email
            4 -> security.email4 = email
            5 -> security.email5 = email
            6 -> security.email6 = email
            7 -> security.email7 = email
            8 -> security.email8 = email
            else -> return
        }
        // The record is already changed at this point, and no branch below reverts it.
        showLoading()
        AppServices.vehicleRepository.updateSecurity(security)
            .subscribeOn(IoScheduler.get())
            .observeOn(MainScheduler.get())
            .subscribe(object : Observer<Response<Void>>() {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(response: Response<Void>) {
                    hideLoading()
                    // isSuccessful covers HTTP 200 to 299; any other status, e.g. 409, shows the
                    // error.
                    if (response.isSuccessful) {
                        AppDialogs.showSuccess(activity, DialogInterface.OnClickListener { _, _ ->
                            activity.navigator.goBack()
                        })
                    } else {
                        showError()
                    }
                }

                // hideLoading runs on both the response path and the error path, ending the
                // loading state shown before the request.
                override fun onError(e: Throwable) {
                    hideLoading()
                    showError()
                }

                override fun onComplete() {
                }
            })
    }
}
