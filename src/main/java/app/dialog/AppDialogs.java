package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.hextech.stellantis.app.R;

public class AppDialogs {

    // Chiamato dalla lambda del pulsante positivo del dialog
    private static void firePositive(DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        // A null action is allowed. The button still shows, and clicking it only closes the
        // dialog.
        if (listener != null) listener.onClick(dialog, which);
    }

    private static void fireNegative(DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        if (listener != null) listener.onClick(dialog, which);
    }

    /**
     * This is the positive action used by showMessage, so its single button only closes the
     * dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Costruisce dinamicamente un MaterialAlertDialogBuilder
     * @param context       context
     * @param title         titolo
     * @param message       testo
     * @param cancellable   se true il dialog può essere annullato
     * @param positiveLabel etichetta pulsante positivo
     * @param positiveAction azione pulsante positivo
     * @param neutralLabel   etichetta pulsante neutro
     * @param neutralAction   azione pulsante neutro
     * @param negativeLabel etichetta pulsante negativo
     * @param negativeAction azione pulsante negativo
     * @param dismiss        azione su dismissione del dialog
     * @return il dialog mostrato, oppure null se l'Activity sta terminando
     */
    static AlertDialog buildDialog(Context context,
                                   CharSequence title, CharSequence message, boolean cancellable,
                                   CharSequence positiveLabel, DialogInterface.OnClickListener positiveAction,
                                   CharSequence neutralLabel, DialogInterface.OnClickListener neutralAction,
                                   CharSequence negativeLabel, DialogInterface.OnClickListener negativeAction,
                                   DialogInterface.OnDismissListener dismiss) {

        // A null label leaves out the matching button. With all three labels null, the dialog has
        // no buttons and can be left only by cancelling, when cancellable is true.
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_App_MaterialAlertDialog);

        // Positive and negative actions are wrapped so that a null action is tolerated; the
        // neutral action goes to the builder unwrapped.
        DialogInterface.OnClickListener positiveListener = (dialog, which) -> firePositive(positiveAction, dialog, which);
        DialogInterface.OnClickListener negativeListener = (dialog, which) -> fireNegative(negativeAction, dialog, which);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(cancellable);
        dialogBuilder.setOnDismissListener(dismiss);

        if (positiveLabel != null) {
           dialogBuilder.setPositiveButton(positiveLabel, positiveListener);
        }
        if (neutralLabel != null) {
            dialogBuilder.setNeutralButton(neutralLabel, neutralAction);
        }
        if (negativeLabel != null) {
           dialogBuilder.setNegativeButton(negativeLabel, negativeListener);
        }

        // The dialog is created even when it ends up not being shown.
        AlertDialog dialog = dialogBuilder.create();

        // Only an Activity context is checked. A finishing Activity gets no dialog and null is
        // returned, so callers must handle null. Any other context is shown directly.
        if(context instanceof Activity){
            if(!((Activity)context).isFinishing()){
                dialog.show();

                return dialog;
            }else{
                return null;
            }
        }else{
            dialog.show();
        }

        return dialog;
    }

    /*
            DIALOGO DI SUCCESSO
     */
    public static AlertDialog showSuccess(Context context, DialogInterface.OnClickListener positiveAction) {
        // There is no title and the dialog is not cancellable, so the user can leave only through
        // OK, which runs positiveAction.
        return buildDialog(context,
                null, context.getString(R.string.generic_success), false,
                context.getString(R.string.OK_LABEL), positiveAction, null, null, null, null,null);
    }

    /**
     * show{@code Dialog}s of an info message
     *
     * @param context Android {@code Context}
     * @param title dialog title
     * @param message dialog message
     */
    static AlertDialog showMessage(final Context context, final String title, String message, boolean cancellable, String buttonLabel) {
        // The single button is labelled buttonLabel and only dismisses; a null buttonLabel adds no
        // button.
        return buildDialog(
                context,
                title, message, cancellable,
                buttonLabel,
                (dialog, which) -> dismissDialog(dialog, which),
                null, null, null, null, null);
    }

}
