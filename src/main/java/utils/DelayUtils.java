package utils;

import android.os.Handler;
import android.os.Looper;

public final class DelayUtils {

    private DelayUtils() {
    }

    /** Runs the action on the main thread after the delay. */
    public static void runDelayed(long delayMs, Runnable action) {
        new Handler(Looper.getMainLooper()).postDelayed(action, delayMs);
    }
}
