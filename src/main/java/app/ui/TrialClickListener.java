/*
 * Dispatches a click by action: 0 runs the held SaveResultTask directly on the click thread, and
 * any other value calls submitCode on the held TrialActivity; a target of the wrong type throws
 * ClassCastException.
 */
package app.ui;

import android.view.View;

import com.pellatra.trial.TrialActivity;

public final class TrialClickListener implements View.OnClickListener {
    public final Object target;
    public final int action;

    public TrialClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                ((SaveResultTask) target).run();
                break;
            default:
                ((TrialActivity) target).submitCode();
                break;
        }
    }
}
