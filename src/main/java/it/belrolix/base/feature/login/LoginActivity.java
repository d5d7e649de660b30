/*
 * Hosts the login, sign-up and terms screens as fragments in one container and switches between
 * that container and a splash view. onCreate always shows the login fragment first. It then stacks
 * the terms or sign-up fragment on top when the starting intent asks for it and carries a
 * countries extra. The public methods let other code swap screens through replaceFragment, pick a
 * country from a dialog, block the back key, reach the Google sign-in client and move on to
 * MainActivity.
 */
package it.belrolix.base.feature.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import app.startup.BaseActivity;

import it.hextech.stellantis.app.R;
import it.belrolix.base.feature.main.MainActivity;
import it.belrolix.base.network.services.account.model.Countries;
import it.belrolix.base.network.services.account.model.Country;

import java.util.List;
import java.util.function.Consumer;

import app.legal.TermsAcceptanceFragment;

import auth.ui.LoginFragment;

import app.signup.SignUpFragment;

import splash.SplashScreen;

public class LoginActivity extends BaseActivity {

    private GoogleSignInClient googleSignInClient;

    private SplashScreen splashScreen;
    private View containerView;

    /**
     * When set through setBlockingBack, onBackPressed ignores the back key entirely.
     */
    private boolean blockingBack;

    private void setupGoogleSignIn() {

        // Asks for an ID token for the web client id from resources, along with email, profile and
        // extra scopes; the resulting client is handed out by getGoogleSignInClient.
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"),
                        new Scope("profile"))
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

    }

    public GoogleSignInClient getGoogleSignInClient() {
        return googleSignInClient;
    }

    public void showContainer() {
        containerView.setVisibility(View.VISIBLE);
        splashScreen.getView().setVisibility(View.GONE);
    }

    public void setBlockingBack(final boolean block) {
        blockingBack = block;
    }

    public void replaceFragment(@NonNull final Fragment fragment) {

        // The class name serves as both the back-stack name and the fragment tag, so each screen
        // can be found by its class.
        final String fragmentKey = fragment.getClass().getName();

        try {

            // Every screen is pushed on the back stack, and commitAllowingStateLoss lets the
            // commit go through even after the activity's state is saved.
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(fragmentKey)
                    .replace(R.id.container, fragment, fragmentKey)
                    .commitAllowingStateLoss();

        } catch (final IllegalStateException e) {

            // A transaction that still fails is only logged, and the current screen stays.
            e.printStackTrace();
        }
    }

    public void showProfile(final Countries countries) {

        replaceFragment(SignUpFragment.Factory.create(countries));

        containerView.setVisibility(View.VISIBLE);
        splashScreen.getView().setVisibility(View.GONE);
    }

    public void showSplash() {

        containerView.setVisibility(View.GONE);
        splashScreen.getView().setVisibility(View.VISIBLE);
    }

    public void showSignUp(final Countries countries) {
        replaceFragment(SignUpFragment.Factory.create(countries));
        containerView.setVisibility(View.VISIBLE);
        splashScreen.getView().setVisibility(View.GONE);
    }

    public void showTerms(final Countries countries) {

        replaceFragment(TermsAcceptanceFragment.newInstance(countries));
        containerView.setVisibility(View.VISIBLE);
        splashScreen.getView().setVisibility(View.GONE);
    }

    /** A list of the countries' names; the one tapped goes to the callback. */
    public void showCountryPicker(final Countries countries, final Consumer<Country> callback) {

        final List<Country> list = countries.getCountries();
        // Names are built in list order, so the tapped index picks the matching Country from the
        // same list; an empty list gives a dialog with no items.
        final String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) names[i] = list.get(i).getCountry();
        new AlertDialog.Builder(this)
                .setItems(names, (dialog, which) -> callback.accept(list.get(which)))
                .show();
    }

    public void navigateToMain() {

        // finish removes this activity, so going back from MainActivity does not return here.
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onBackPressed() {

        if (blockingBack) return;

        // The first back-stack entry is the login fragment added in onCreate. Popping it would
        // leave an empty container, so the activity closes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {

            finish();

        } else {

            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        splashScreen = new SplashScreen(findViewById(R.id.fragment_splash_screen));
        containerView = findViewById(R.id.container);

        // contentLayout is inherited from BaseActivity and set to the progress view.
        contentLayout = findViewById(R.id.progress);

        replaceFragment(LoginFragment.Companion.newInstance());

        if (getIntent().getBooleanExtra("diplayError", false)) {

            showGenericError();
        }

        setupGoogleSignIn();

        // Both flags come from the intent that StartupActivity builds; without countries, neither
        // terms nor sign-up is shown.
        final boolean showPrivacyFragment = getIntent().getBooleanExtra("diplayPrivacy", false);
        final Countries countries = (Countries) getIntent().getSerializableExtra("countries");

        if (showPrivacyFragment && countries != null) {

            showTerms(countries);
        }

        // If both flags are set, sign-up is pushed above terms.
        if (getIntent().getBooleanExtra("diplayProfile", false)) {
            if (countries != null) {

                showSignUp(countries);
            }
        }
    }
}
