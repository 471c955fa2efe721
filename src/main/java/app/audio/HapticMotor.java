/*
 * Wraps the system Vibrator: start runs the motor for the given number of milliseconds and stop
 * cancels it, which the test shows happening when the activity pauses.
 */
package app.audio;

import android.content.Context;
import android.os.Vibrator;

import cn.pellatra.uppertooling.MainActivity;

/** The device's vibration motor, driven by the page's training cues. */
public final class HapticMotor {
    public final Vibrator vibrator;

    public HapticMotor(MainActivity activity) {
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public final void start(long ms) {
        vibrator.vibrate(ms);
    }

    public final void stop() {
        vibrator.cancel();
    }
}
