/*
 * Builds the account-deletion dialogs and the forced-deletion error. All of them are
 * non-cancellable, and only the error has a title. Each runs the caller's positive listener from
 * its first button. The two confirmation dialogs add a second button that only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import it.hextech.stellantis.app.R;

public class UserDialogs extends AppDialogs {

    /**
     * SI runs positive and NO only dismisses through onNoClick; showDeleteUserConfirm has the same
     * shape and differs only in message and labels.
     */
    public static AlertDialog confirmDeleteUser(Context context, DialogInterface.OnClickListener positive) {
        // creo il dialog di accettazione cancellazione
        DialogInterface.OnClickListener negativeListener = (dialog, which) -> onNoClick(dialog, which);
        return AppDialogs.buildDialog(context,
                null, context.getString(R.string.delete_my_user_confirm), false,
                context.getString(R.string.SI), positive, null, null, context.getString(R.string.NO), negativeListener,
                null);
    }

    public static AlertDialog showDeleteUserConfirm(Context context, DialogInterface.OnClickListener positive) {
        DialogInterface.OnClickListener negativeListener = (dialog, which) -> onRejectClick(dialog, which);

        return AppDialogs.buildDialog(context,
                null, context.getString(R.string.DELETE_USER_CONFIRM), false,
                context.getString(R.string.ACCETTA), positive, null, null, context.getString(R.string.RIFIUTA), negativeListener,
                null);
    }

    private static void onNoClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void onRejectClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * One ok button that calls positive; with no negative button and cancellable set to false,
     * that button is the only way out.
     */
    public static AlertDialog showForceDeleteError(Context context, DialogInterface.OnClickListener positive) {
        return AppDialogs.buildDialog(
                context, context.getString(R.string.ATTENZIONE),
                context.getString(R.string.error_force_del_user), false,
                context.getString(R.string.ok), positive,
                null, null, null, null, null);
    }
}
