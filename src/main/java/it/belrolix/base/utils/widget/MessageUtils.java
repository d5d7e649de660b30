package it.belrolix.base.utils.widget;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;

/** The message bar at the bottom of a screen. */
public final class MessageUtils {

    private MessageUtils() {
    }

    /** duration is Snackbar's: -1 short, 0 long, -2 until dismissed. */
    public static void show(Activity activity, String message, int duration) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, duration).show();
    }
}
