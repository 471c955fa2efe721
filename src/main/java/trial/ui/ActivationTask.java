/*
 * Runs trial activation in two steps chosen by mode. Mode 0 is meant for a background thread: it
 * calls TrialRuntime.activate and posts the result to the UI thread as a BackgroundTask in mode 1.
 * If that call fails, it posts itself in mode 1, which runs on the UI thread. There it shows a
 * network error and clears the activity's submitting flag.
 */
package trial.ui;

import app.ui.BackgroundTask;

import com.pellatra.trial.TrialActivity;
import com.pellatra.trial.TrialRuntime;

import org.json.JSONObject;

public final class ActivationTask implements Runnable {
    public final int mode;
    public final TrialActivity activity;

    @Override
    public final void run() {
        int mode = this.mode;
        TrialActivity activity = this.activity;
        // Any mode other than 0 takes the error path.
        switch (mode) {
            case 0:
                int i = TrialActivity.INITIAL_STATE;
                try {
                    JSONObject data = TrialRuntime.activate(activity);
                    activity.runOnUiThread(new BackgroundTask(activity, data, 1));
                } catch (Exception error) {
                    // Any exception, not only a network failure, leads to the same "请联网后重试"
                    // message.
                    activity.runOnUiThread(new ActivationTask(activity, 1));
                }
                return;
            default:
                int i2 = TrialActivity.INITIAL_STATE;
                // Skips the UI update if the activity is finishing or already destroyed by the
                // time the post runs.
                if (!(activity.isFinishing() || activity.isDestroyed())) {
                    activity.submitting = false;
                    activity.showError("请联网后重试");
                }
                return;
        }
    }

    public ActivationTask(TrialActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
