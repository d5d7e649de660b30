package fragments;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.belrolix.base.feature.main.MainActivity;

/**
 * Base of the screens shown in MainActivity: the host activity, the root view, the help and
 * details panels (a fragment is open while one is shown), loading and error.
 */
public abstract class BaseFragment extends Fragment {

    protected MainActivity activity;
    protected View rootView;

    private boolean helpShown;
    private boolean overlayShown;
    private boolean detailsShown;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    public boolean isOpen() {
        return helpShown || overlayShown || detailsShown;
    }

    /** Hides whichever panel is shown. */
    public void close() {
        if (helpShown) hideHelp();
        if (overlayShown) hideHelpOverlay();
        if (detailsShown) hideDetails();
    }

    public void showHelp() { helpShown = true; }

    public void hideHelp() { helpShown = false; }

    public boolean isHelpEnabled() { return false; }

    public void showHelpOverlay() { overlayShown = true; }

    public void hideHelpOverlay() { overlayShown = false; }

    public void showDetails() { detailsShown = true; }

    public void hideDetails() { detailsShown = false; }

    public void showLoading() { activity.showContent(); }

    public void hideLoading() { activity.hideContent(); }

    public void showError() { activity.showGenericError(); }

    /** Screens left only through their own buttons or back. */
    public boolean isBackEnabled() { return false; }

    /** Called by the navigator when another screen replaces this one. */
    public void onHide() { }
}
