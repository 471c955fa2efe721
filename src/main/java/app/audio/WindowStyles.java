/*
 * Holds static calls that need API 30, so classes that refer to them still load on older devices
 * as long as these run only behind a version check.
 */
package app.audio;

import android.view.Window;
import android.view.WindowInsetsController;

/** API 30 window calls, kept apart so that callers only reach them behind their SDK check. */
public final class WindowStyles {
    public static void disableFitSystemWindows(Window window) {
        // The content is laid out under the system bars and pads itself by their insets.
        window.setDecorFitsSystemWindows(false);
    }

    /** Dark icons on both bars, as the trial page has a light background. */
    public static void setLightSystemBars(WindowInsetsController controller) {
        // Passing the same bits as value and mask sets both flags and leaves every other
        // appearance flag untouched.
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(light, light);
    }
}
