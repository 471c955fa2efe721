/*
 * Handles two kinds of click on the trial screen, chosen by mode, and the type of payload depends
 * on that mode. Mode 0 expects a Button: it disables it and asks the activity to submit the code.
 * Any other mode expects a String and copies it to the clipboard as the device number.
 */
package trial.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pellatra.trial.TrialActivity;

public final class TrialClickListener implements View.OnClickListener {
    public final int mode;
    public final TrialActivity activity;
    public final Object payload;

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        Object payload = this.payload;
        TrialActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Disabling the button before submitCode blocks double submits. A payload that is
                // not a Button throws ClassCastException.
                Button button = (Button) payload;
                int i = TrialActivity.INITIAL_STATE;
                button.setEnabled(false);
                activity.submitCode();
                return;
            default:
                String serial = (String) payload;
                int i2 = TrialActivity.INITIAL_STATE;
                ((ClipboardManager) activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("设备号", serial));
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(activity, "已复制", 0).show();
                return;
        }
    }

    public TrialClickListener(TrialActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }
}
