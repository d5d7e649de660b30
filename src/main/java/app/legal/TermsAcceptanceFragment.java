/*
 * Shows the privacy or terms text and lets the user accept or refuse it. The accept and refuse
 * buttons stay disabled until the text has arrived and both switches are checked. onCreateView
 * inflates the layout, wires the listeners, then builds a PrivacyPolicyPresenter and asks it to
 * load versions. showPrivacyVersion renders the text and marks it loaded. Accepting sends the
 * stored version number through the presenter, and refusing signs out and closes the activity.
 * While the fragment is resumed, the activity blocks back navigation.
 */
package app.legal;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;

import app.dialog.PrivacyDialogs;
import users.UserRepository;

import it.hextech.stellantis.app.R;
import it.belrolix.base.AppServices;
import it.belrolix.base.network.services.account.model.Countries;
import it.belrolix.base.network.services.account.model.FBUser;
import it.belrolix.base.network.services.account.model.PrivacyVersion;

import login.ui.BaseLoginFragment;

public class TermsAcceptanceFragment extends BaseLoginFragment
{
    /**
     * Created only in onCreateView, together with the layout, so it is null before the first view
     * is made.
     */
    public PrivacyPolicyPresenter acceptancePresenter;
    private SwitchMaterial termsSwitch, privacySwitch;
    private PrivacyVersion privacyVersion;
    /**
     * Set only by showPrivacyVersion, and it gates both buttons whatever the switches say.
     */
    private boolean termsLoaded;
    private Countries countries;

    public TermsAcceptanceFragment(Countries countries)
    {
        this.countries = countries;
    }

    /**
     * Both buttons share one state: they are enabled only when the text is loaded and both
     * switches exist and are checked. For example, terms checked with privacy unchecked leaves
     * both disabled. The null checks cover calls made before setupListeners assigns the switches.
     */
    private void updateButtonsEnabled()
    {
        Button acceptButton = rootView.findViewById(R.id.acc_button);
        Button refuseButton = rootView.findViewById(R.id.ref_button);

        if (!termsLoaded || termsSwitch == null || !termsSwitch.isChecked() || privacySwitch == null || !privacySwitch.isChecked())
        {
            acceptButton.setEnabled(false);
            refuseButton.setEnabled(false);
        } else
        {
            acceptButton.setEnabled(true);
            refuseButton.setEnabled(true);
        }
    }

    private void logoutAndFinish()
    {
        // A sign-out failure is only printed, so the session is still cleared and the activity
        // still finishes.
        try
        {
            FirebaseAuth.getInstance().signOut();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        AppServices.accountPresenter.clearSession();
        activity.finish();
    }

    private void setupListeners()
    {
        Button acceptButton = rootView.findViewById(R.id.acc_button);
        acceptButton.setOnClickListener(this::onAcceptClicked);
        // Both buttons start disabled until updateButtonsEnabled finds the text loaded and both
        // switches checked.
        acceptButton.setEnabled(false);

        Button refuseButton = rootView.findViewById(R.id.ref_button);
        refuseButton.setEnabled(false);
        refuseButton.setOnClickListener(this::onRefuseClicked);

        privacySwitch = rootView.findViewById(R.id.switch_privacy);
        termsSwitch = rootView.findViewById(R.id.switch_terms);

        // Both switches share one handler that re-evaluates the two buttons together.
        privacySwitch.setOnCheckedChangeListener(this::onSwitchChanged);
        termsSwitch.setOnCheckedChangeListener(this::onSwitchChanged);
    }

    private void onAcceptClicked(View v)
    {
        // privacyVersion is non-null here because the button can only be enabled after
        // showPrivacyVersion has stored it.
        acceptancePresenter.sendPrivacyPolicy(privacyVersion.getVersion());
    }

    private void onRefuseClicked(View v)
    {
        logoutAndFinish();
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which)
    {
        logoutAndFinish();
    }

    public static TermsAcceptanceFragment newInstance(Countries countries)
    {
        return new TermsAcceptanceFragment(countries);
    }

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked)
    {
        updateButtonsEnabled();
    }

    public void showLogoutDialog()
    {
        PrivacyDialogs.showPrivacyError(activity, this::onLogoutConfirmed);
    }

    public void showPrivacyVersion(PrivacyVersion privacyVersion)
    {
        this.privacyVersion = privacyVersion;

        TextView termsText = rootView.findViewById(R.id.terms_text);
        termsText.setMovementMethod(new ScrollingMovementMethod());
        // Null content leaves the text view as it is but still marks the terms as loaded below, so
        // the buttons can still become enabled.
        if (privacyVersion.getContent() != null)
        {
            // API 24 and later take the flagged overload, and older releases use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                termsText.setText(Html.fromHtml(privacyVersion.getContent(), Html.FROM_HTML_MODE_LEGACY));
            } else
            {
                termsText.setText(Html.fromHtml(privacyVersion.getContent()));
            }
        }

        termsLoaded = true;
        updateButtonsEnabled();
    }

    public void proceedToNextStep()
    {
        FBUser user = UserRepository.getInstance().getUser();
        // A null user goes to the main screen; only a known user with an incomplete profile goes
        // to sign-up, with the countries given at construction.
        if (user != null && !user.isProfileAllFilled())
        {
            activity.showSignUp(countries);
        } else
        {
            activity.navigateToMain();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The view is kept across recreation, so the listeners and the version load run only on
        // the first call.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_terms, container, false);
            setupListeners();

            acceptancePresenter = new PrivacyPolicyPresenter(this);
            acceptancePresenter.loadPrivacyVersions(requireContext());
        }
        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Keeps the activity's back blocking in step with whether this fragment is resumed.
        activity.setBlockingBack(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        activity.setBlockingBack(true);
    }
}
