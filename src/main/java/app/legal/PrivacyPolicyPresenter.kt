/*
 * Runs the privacy-acceptance step. It fetches privacy versions on the IO scheduler and shows the
 * first one, or falls back to the logout dialog. It then posts the accepted version and lets the
 * view advance. Each request shows progress first and hides it in both onNext and onError, and
 * every subscription is added to the inherited disposables.
 */
package app.legal

import android.content.Context
import app.background.IoScheduler
import app.base.BasePresenter
import app.display.DisplayHelper
import app.disposable.Disposable
import app.mainthread.MainScheduler
import app.observer.Observer
import it.belrolix.base.AppServices
import it.belrolix.base.network.services.account.model.PrivacyVersion
import retrofit2.Response

class PrivacyPolicyPresenter(private val view: TermsAcceptanceFragment) : BasePresenter() {

    fun loadPrivacyVersions(context: Context) {
        view.showProgress()

        // Display info from the context goes with the request. Results are observed on the main
        // scheduler because every callback touches the view.
        AppServices.accountPresenter.getPrivacyVersions(DisplayHelper.getDisplayInfo(context))
            .subscribeOn(IoScheduler.get())
            .observeOn(MainScheduler.get())
            .subscribe(object : Observer<List<PrivacyVersion>>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    view.hideProgress()
                    // Any failure to fetch ends in the logout dialog, not an error message, unlike
                    // PrivacyVersionPresenter.
                    view.showLogoutDialog()
                }

                override fun onNext(data: List<PrivacyVersion>) {
                    view.hideProgress()

                    // Only the first entry is shown: for [a, b] the view gets a. An empty list is
                    // handled like a failure.
                    if (data.size > 0) {
                        view.showPrivacyVersion(data[0])
                    } else {
                        view.showLogoutDialog()
                    }
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * privacyVersion is sent as is to acceptPrivacyPolicy; the view moves on only after a
     * successful response.
     */
    fun sendPrivacyPolicy(privacyVersion: String) {
        view.showProgress()

        AppServices.accountPresenter.acceptPrivacyPolicy(privacyVersion)
            .subscribeOn(IoScheduler.get())
            .observeOn(MainScheduler.get())
            .subscribe(object : Observer<Response<Void>>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    view.hideProgress()
                    view.showError()
                }

                override fun onNext(response: Response<Void>) {
                    view.hideProgress()

                    // With a Retrofit Response wrapper, HTTP error codes arrive here rather than
                    // in onError, so isSuccessful (a 2xx code) decides between moving on and
                    // showing the error.
                    if (response.isSuccessful) {
                        view.proceedToNextStep()
                    } else {
                        view.showError()
                    }
                }

                override fun onComplete() {
                }
            })
    }

}
