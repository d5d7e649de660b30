/*
 * Loads privacy versions for the terms screen the same way as PrivacyPolicyPresenter. Here any
 * failure, including an empty list, only shows an error instead of offering logout. The loading
 * indicator is hidden before either outcome.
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

class PrivacyVersionPresenter(private val view: TermsFragment) : BasePresenter() {

    fun loadPrivacyVersions(context: Context) {
        view.showLoading()

        // The request runs on the IO scheduler and reports on the main one, where the view calls
        // are made.
        AppServices.accountPresenter.getPrivacyVersions(DisplayHelper.getDisplayInfo(context))
            .subscribeOn(IoScheduler.get())
            .observeOn(MainScheduler.get())
            .subscribe(object : Observer<List<PrivacyVersion>>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    view.hideLoading()
                    view.showError()
                }

                override fun onNext(data: List<PrivacyVersion>) {
                    view.hideLoading()

                    // Only data[0] reaches showTerms; later versions are ignored.
                    if (data.size > 0) {
                        view.showTerms(data[0])
                    } else {
                        view.showError()
                    }
                }

                override fun onComplete() {
                }
            })
    }
}
