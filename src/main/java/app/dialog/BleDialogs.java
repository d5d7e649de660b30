/*
 * Builds the Bluetooth and location alert dialogs on top of AppDialogs. Three of them are
 * cancellable info messages whose single ok button only dismisses. The position-setting one is not
 * cancellable and offers a caller action plus a refusal button. Each returns whatever buildDialog
 * returns, so the result is null when the context is a finishing Activity.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import it.hextech.stellantis.app.R;

public class BleDialogs extends AppDialogs {

    private static void onDismissClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static AlertDialog showConnectionError(Context context) {
        return AppDialogs.showMessage(
                context,
                context.getString(R.string.ATTENZIONE), context.getString(R.string.error_bt_connection), true,
                context.getString(R.string.ok));
    }

    public static AlertDialog showPermissionDenied(Context context) {
        return AppDialogs.showMessage(
                context,
                context.getString(R.string.ATTENZIONE), context.getString(R.string.ble_perm_denied), true,
                context.getString(R.string.ok));
    }

    public static AlertDialog showPositionDenied(Context context) {
        return AppDialogs.showMessage(
                context,
                context.getString(R.string.ATTENZIONE), context.getString(R.string.ble_position_denied), true,
                context.getString(R.string.ok));
    }

    /**
     * Not cancellable, so the user must pick one of the two buttons: OK runs positiveAction, and
     * RIFIUTA only dismisses through onDismissClick.
     */
    public static AlertDialog showPositionSettingDenied(final Context context, final DialogInterface.OnClickListener positiveAction) {
        DialogInterface.OnClickListener negativeListener = (dialog, which) -> onDismissClick(dialog, which);

        return buildDialog(context,
                context.getString(R.string.ATTENZIONE), context.getString(R.string.ble_setting_position_denied), false,
                context.getString(R.string.OK_LABEL), positiveAction, null, null, context.getString(R.string.RIFIUTA), negativeListener,
                null);
    }
}
