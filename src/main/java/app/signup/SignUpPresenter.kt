package app.signup

import app.disposable.Disposable
import app.observer.Observer
import it.belrolix.base.AppServices
import app.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class SignUpPresenter(private val view: SignUpFragment) : BasePresenter() {

    fun submitSignUp(email: String, birthdate: String, country: String) {
        // The progress shows before the request is made, whatever its outcome.
        view.showProgress()

        AppServices.accountPresenter.sendUserProfile(email, birthdate, country)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: Observer<Response<Void>>() {
                override fun onSubscribe(d: Disposable) {
                    // Kept in disposables so the request can be disposed with the presenter.
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    view.hideProgress()
                    view.showError()
                }

                override fun onComplete() {}

                override fun onNext(response: Response<Void>) {
                    // hideProgress runs for every response; only a 2xx status counts as a successful
                    // registration.
                    view.hideProgress()
                    if(response.isSuccessful()) {
                        view.onRegistrationSuccess()
                    }
                    else {
                        view.showError()
                    }
                }
            })
    }

}
