/*
 * Receives the result of the back-button script that the activity evaluates in the page, and
 * closes the activity when the page reports that nothing was open.
 */
package app.audio;

import android.webkit.ValueCallback;

import cn.pellatra.uppertooling.MainActivity;

/** Gets the page's answer to Back: "false" means no dialog was open, so the screen is left. */
public final class BackOnFalseCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public BackOnFalseCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String value) {
        // The value arrives as the JSON text of the script's result, so a boolean false is the
        // string "false"; any other value, null included, leaves the activity open.
        if ("false".equals(value)) activity.finish();
    }
}
