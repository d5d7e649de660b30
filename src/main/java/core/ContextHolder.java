package core;

import android.content.Context;

/**
 * The application context, for what outlives a screen.
 */
public class ContextHolder {
    private final Context context;

    public ContextHolder(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
