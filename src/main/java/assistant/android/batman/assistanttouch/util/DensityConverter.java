/*
 * Static helpers that convert between pixels and density-independent units, read the wallpaper,
 * check for a camera flash, log display metrics and name empty slots. They keep no state apart
 * from the log tag.
 */
package assistant.android.batman.assistanttouch.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Screen density conversions and small device queries.
 */
public class DensityConverter {

    private static String tag = "DensityConverter";

    /**
     * Uses the system resources, so no Context is needed; the value is the default display's
     * density, for example 2.0 on a density of 320 dpi.
     */
    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static int pxToDp(int px) {
        // Divides by the density and rounds to the nearest integer: at density 2.0, 60 gives 30
        // and 45 gives 23 (22.5 rounds up).
        return Math.round(px / density());
    }

    public static int dpToPx(int dp) {
        // Multiplies by the density and rounds: at density 2.0, 30 gives 60.
        return Math.round(dp * density());
    }

    /**
     * The device wallpaper, or null when it cannot be read as a bitmap.
     */
    public static Bitmap getWallpaperBitmap(Context context) {
        try {
            Drawable wallpaper = WallpaperManager.getInstance(context).getDrawable();
            if (wallpaper instanceof BitmapDrawable) {
                return ((BitmapDrawable) wallpaper).getBitmap();
            }
        } catch (Exception | LinkageError e) {
            // Reading the wallpaper may be refused, and a host without the wallpaper service's
            // classes throws a LinkageError: both leave the screen without the wallpaper.
            DebugLog.error(tag, "getWallpaperBitmap Exception: " + e);
        }
        return null;
    }

    public static boolean isTorchAvailable(Context context) {
        // True only when the device declares the camera flash feature.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public static void logScreen(Context context, String callerTag) {
        DebugLog.debug(callerTag, "display metrics: " + context.getResources().getDisplayMetrics());
    }

    /**
     * Name of the empty favourites slot at position: PLUS1 to PLUS4 before the back item at 4,
     * PLUS5 to PLUS8 after it.
     */
    public static String placeholderAction(int position) {
        // Examples: position 0 gives PLUS1, 3 gives PLUS4 and 6 gives PLUS6.
        return "PLUS" + (position < 4 ? position + 1 : position);
    }
}
