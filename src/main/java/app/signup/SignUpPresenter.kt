package app.signup

import e6.i_2
import app.disposable.b_2
import it.belrolix.base.AppServices
import app.presenter.BasePresenter
import retrofit2.Response

class SignUpPresenter(private val view: SignUpFragment) : BasePresenter() {

    fun submitSignUp(email: String, birthdata: String, country: String) {
        // Navigation happens before the request is made, whatever its outcome.
        view.navigateBack()

        AppServices.primaryManager.sendUserProfile(email, birthdata, country)
            .v(u6.a_2.a())
            .n(g6.a_2.a())
            .d(object: i_2<Response<Void>> {
                override fun a(d: b_2) {
                    // Kept in disposableHolder so the request can be disposed with the presenter.
                    disposableHolder.a(d)
                }

                override fun b(e: Throwable) {
                    view.onRetry()
                    view.notifyViewDestroyed()
                }

                override fun c() {}

                override fun e(response: Response<Void>) {
                    // onRetry runs for every response; only a 2xx status counts as a successful
                    // registration.
                    view.onRetry()
                    if(response.isSuccessful()) {
                        view.onRegistrationSuccess()
                    }
                    else {
                        view.notifyViewDestroyed()
                    }
                }
            })
    }

}
