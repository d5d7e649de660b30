/*
 * Shows the update and serial-number dialogs. The informational ones go through showMessage and
 * are cancellable, with an ok button that only dismisses. showMustUpdate instead uses buildDialog,
 * so it cannot be cancelled and its ok button runs the caller's listener.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import it.hextech.stellantis.app.R;

public class UpdateDialogs extends AppDialogs {

    public static AlertDialog showAlreadyUpdated(Context context) {
        return AppDialogs.showMessage(
                context,
                context.getString(R.string.ATTENZIONE),
                context.getString(R.string.already_updated),
                true,
                context.getString(R.string.ok));
    }

    /**
     * Not cancellable, so back presses and outside taps do not close it; the only exit is the ok
     * button, which calls positive when positive is not null.
     */
    public static AlertDialog showMustUpdate(Context context, DialogInterface.OnClickListener positive) {
        return AppDialogs.buildDialog(
                context,
                context.getString(R.string.ATTENZIONE),
                context.getString(R.string.must_update),
                false,
                context.getString(R.string.ok), positive,
                null, null, null, null, null);
    }

    public static AlertDialog showSerialInUse(Context context) {
        return AppDialogs.showMessage(
                context,
                context.getString(R.string.ATTENZIONE),
                context.getString(R.string.error_serial_in_use),
                true,
                context.getString(R.string.ok));
    }

    public static AlertDialog showSerialLookupError(Context context) {
        return AppDialogs.showMessage(context,
                context.getString(R.string.ATTENZIONE),
                context.getString(R.string.error_serial_lookup),
                true,
                context.getString(R.string.ok));
    }

}
