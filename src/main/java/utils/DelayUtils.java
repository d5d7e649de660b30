package utils;

import android.os.Handler;
import android.os.Looper;

public final class DelayUtils {

    private DelayUtils() {
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Runs the action on the main thread after the delay. */
    public static void runDelayed(long delayMs, Runnable action) {
        MAIN.postDelayed(action, delayMs);
    }

    /** Drops the action if it has not run yet. */
    public static void cancel(Runnable action) {
        MAIN.removeCallbacks(action);
    }
}
