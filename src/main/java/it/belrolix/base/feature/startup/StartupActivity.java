/*
 * Shows the splash screen at launch and decides where to go next. On every resume, a signed-in
 * Firebase user triggers StartupPresenter.checkLogin, and no user schedules the login screen after
 * 1500 ms. The presenter reports back through the PresenterContract methods. Each of them disposes
 * the presenter's work, starts LoginActivity with the extras it reads or starts MainActivity, and
 * finishes this activity. onPause cancels both the presenter work and the delayed login.
 */
package it.belrolix.base.feature.startup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

import app.startup.BaseActivity;

import it.hextech.stellantis.app.R;
import it.belrolix.base.feature.login.LoginActivity;
import it.belrolix.base.feature.main.MainActivity;
import it.belrolix.base.network.services.account.model.Countries;

import splash.PresenterContract;
import splash.SplashScreen;

import utils.DelayUtils;

public class StartupActivity extends BaseActivity implements PresenterContract {

    private StartupPresenter presenter;

    private SplashScreen splashScreen;

    /**
     * Held in one field so that cancel receives the same Runnable instance that runDelayed was
     * given; a fresh method reference would be a different object.
     */
    private final Runnable loginOpener = this::navigateToLogin;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        presenter = new StartupPresenter(this);

        splashScreen = new SplashScreen(findViewById(R.id.fragment_splash_screen));

        contentLayout = findViewById(R.id.progress);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with onResume, where init runs on every resume, so the check and the delayed
        // login restart whenever the activity comes back.
        presenter.dispose();
        DelayUtils.cancel(loginOpener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        init();
    }

    private void init() {

        // checkLogin checks the current user again before starting the session check.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            presenter.checkLogin(this);

        } else {

            DelayUtils.runDelayed(1500L, loginOpener);
        }
    }

    private void navigateToLogin() {

        openLogin(false);
    }

    /* PresenterContract */
    @Override
    public void onError() {

        // An error from the startup checks sends the user to login with diplayError set, which
        // makes LoginActivity show its generic error.
        openLogin(true);
    }

    @Override
    public void openLogin(final boolean displayError) {

        presenter.dispose();

        final Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("diplayError", displayError);
        startActivity(intent);
        splashScreen.getView().setVisibility(View.VISIBLE);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void openProfile(final Countries countries) {

        presenter.dispose();

        final Intent intent = new Intent(this, LoginActivity.class);
        // LoginActivity opens sign-up for this flag only when it also gets a non-null countries
        // extra.
        intent.putExtra("diplayProfile", true);
        intent.putExtra("countries", countries);
        startActivity(intent);
        splashScreen.getView().setVisibility(View.VISIBLE);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void openMain() {

        presenter.dispose();

        startActivity(new Intent(this, MainActivity.class));
        splashScreen.getView().setVisibility(View.VISIBLE);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void openPrivacy(final Countries countries) {

        presenter.dispose();

        final Intent intent = new Intent(this, LoginActivity.class);
        // LoginActivity shows the terms screen for diplayPrivacy only with a non-null countries
        // extra.
        intent.putExtra("diplayPrivacy", true);
        intent.putExtra("countries", countries);
        startActivity(intent);
        splashScreen.getView().setVisibility(View.VISIBLE);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
