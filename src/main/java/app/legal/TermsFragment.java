/*
 * Read-only view of the terms that reuses the acceptance layout. It hides the accept and refuse
 * buttons and the privacy switch, and shows a close button that routes to the activity's back
 * handling. onCreateView inflates the layout once, then creates a PrivacyVersionPresenter and asks
 * it to load versions. showTerms renders the content as HTML into the scrollable text view, and
 * back navigation is always reported as allowed.
 */
package app.legal;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fragments.BaseFragment;

import it.hextech.stellantis.app.R;
import it.belrolix.base.network.services.account.model.PrivacyVersion;

public class TermsFragment extends BaseFragment
{
    public PrivacyVersionPresenter termsPresenter;
    public TermsFragment(boolean includeLogout, boolean includeMenu) {}

    private void bindButtons()
    {
        rootView.findViewById(R.id.acc_button).setVisibility(View.GONE);
        rootView.findViewById(R.id.ref_button).setVisibility(View.GONE);
        rootView.findViewById(R.id.switch_privacy).setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the switch's space in the layout, so the surrounding
        // views keep their positions.
        rootView.findViewById(R.id.switch_terms).setVisibility(View.INVISIBLE);

        Button closeButton = rootView.findViewById(R.id.close_button);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View v)
    {
        // Closing uses the activity's back handling instead of removing the fragment directly.
        activity.onBackPressed();
    }

    public static TermsFragment newInstance(boolean includeLogout, boolean includeMenu)
    {
        return new TermsFragment(includeLogout, includeMenu);
    }

    public void showTerms(PrivacyVersion privacyVersion)
    {
        TextView termsText = rootView.findViewById(R.id.terms_text);
        termsText.setMovementMethod(new ScrollingMovementMethod());

        // Null content leaves the text view unchanged.
        if (privacyVersion.getContent() != null)
        {
            // Devices on API 24 and later take the flagged overload, and older ones use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                termsText.setText(Html.fromHtml(privacyVersion.getContent(), Html.FROM_HTML_MODE_LEGACY));
            else
                termsText.setText(Html.fromHtml(privacyVersion.getContent()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflation, button setup and the load request happen only on the first call because
        // rootView is reused afterwards.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_terms, container, false);
            bindButtons();

            termsPresenter = new PrivacyVersionPresenter(this);
            termsPresenter.loadPrivacyVersions(requireContext());
        }
        return rootView;
    }

    @Override
    public boolean isBackEnabled()
    {
        // Lets back navigation leave this read-only screen.
        return true;
    }
}
