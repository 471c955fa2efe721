/*
 * Turns window insets into view padding, so content stays clear of the system bars, with mode
 * choosing which insets count.
 */
package app.audio;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads its view by the system bars. Mode 0 is the main screen, 1 the product guide and 2 the trial
 * page, whose window resizes for the keyboard, so it is padded by the keyboard as well.
 */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int mode;

    public InsetsPaddingListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | (mode == 2 ? WindowInsets.Type.ime() : 0));
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        } else {
            // Before API 30 the system window insets already include the keyboard.
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
