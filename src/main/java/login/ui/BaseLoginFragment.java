/*
 * Gives login screens the LoginActivity they are attached to, routes progress and error display to
 * it, and hides the soft keyboard.
 */
package login.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.belrolix.base.feature.login.LoginActivity;

/** Base of the screens shown in LoginActivity: the host activity, the root view, loading and error. */
public class BaseLoginFragment extends Fragment {

    protected LoginActivity activity;
    protected View rootView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws if the fragment is hosted by another activity. The field stays null
        // until attach, so the helpers below need an attached fragment.
        activity = (LoginActivity) context;
    }

    public void showProgress() { activity.showContent(); }

    public void hideProgress() { activity.hideContent(); }

    public void showError() { activity.showGenericError(); }

    public void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to pass, so nothing is hidden.
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
