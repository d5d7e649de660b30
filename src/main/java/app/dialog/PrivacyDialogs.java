/*
 * Shows the privacy-loading error as a non-cancellable dialog titled ATTENZIONE, with one ok
 * button that runs the caller's listener; a null listener is skipped by AppDialogs.firePositive.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import it.hextech.stellantis.app.R;

public class PrivacyDialogs extends AppDialogs {

    public static AlertDialog showPrivacyError(Context context, DialogInterface.OnClickListener positive) {
        return AppDialogs.buildDialog(
                context,
                context.getString(R.string.ATTENZIONE), context.getString(R.string.error_privacy_loading), false,
                context.getString(R.string.ok), positive,
                null, null, null, null, null);
    }
}
