package splash;

import it.belrolix.base.network.services.account.model.Countries;

/** Where StartupPresenter sends the user; the defaults are for screens that need no more. */
public interface PresenterContract {

    void onError();

    void openLogin(boolean displayError);

    void openProfile(Countries countries);

    void openMain();

    void openPrivacy(Countries countries);

    default void onReset() {}

    default void onRetry() {}

    default void setLoading(boolean loading) {}

    default void showSignUp(Countries countries) {}

    default void showTerms(Countries countries) {}
}
