/*
 * Shows the unlock-code success message as an untitled, non-cancellable dialog whose OK button
 * forwards to positiveAction. When the context is a finishing Activity it returns null instead of
 * showing.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import it.hextech.stellantis.app.R;

public class UnlockDialogs extends AppDialogs {

    public static AlertDialog showUnlockSuccess(Context context, DialogInterface.OnClickListener positiveAction) {
        return AppDialogs.buildDialog(
                context,
                null, context.getString(R.string.codice_sblocco_success), false,
                context.getString(R.string.OK_LABEL), positiveAction,
                null, null, null, null,null);
    }

}
