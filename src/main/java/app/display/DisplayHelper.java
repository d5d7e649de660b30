/*
 * Caches the first configured locale's language code and returns it, or computes it from a Context
 * when init has not run.
 */
package app.display;

import android.content.Context;
import android.content.res.Resources;
import android.view.WindowManager;

/** The display language, asked of the back end with privacy versions and countries. */
public final class DisplayHelper {

    private static String language;

    private DisplayHelper() {
    }

    public static void init(Resources resources, WindowManager windowManager) {
        language = language(resources);
    }

    public static String getDisplayInfo(Context context) {
        // The fallback result is not cached, so each call before init reads the configuration
        // again.
        return language != null ? language : language(context.getResources());
    }

    private static String language(Resources resources) {
        return resources.getConfiguration().getLocales().get(0).getLanguage();
    }
}
