/*
 * Draws a laid-out view into a bitmap, and softens a bitmap by shrinking it eightfold and
 * stretching it back with filtering.
 */
package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** Snapshot of a view and a cheap blur: scaled down, then back up with filtering. */
public final class BlurUtils {

    private static final int FACTOR = 8;

    private BlurUtils() {}

    public static Bitmap capture(View view) {
        // A view that has not been measured has a width or height of 0, and createBitmap then
        // throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap blur(Context context, Bitmap source) {
        int w = source.getWidth(), h = source.getHeight();
        // For 1080x1920 the small copy is 135x240. The max keeps each side at least 1, so a
        // 5-pixel side becomes 1 rather than 0.
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, w / FACTOR), Math.max(1, h / FACTOR), true);
        return Bitmap.createScaledBitmap(small, w, h, true);
    }
}
