/*
 * Acts only on the resume event and replaces the stored reference each time, so the activity
 * resumed most recently is the one held; all the other callbacks are empty.
 */
package trial.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pellatra.trial.TrialRuntime;

import java.lang.ref.WeakReference;

/** Keeps TrialRuntime.contextRef on the activity last resumed, which TrialWatchdog sends to the gate. */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    @Override public final void onActivityResumed(Activity activity) {
        // Weak, so that the tracker keeps no closed activity alive.
        TrialRuntime.contextRef = new WeakReference<>(activity);
    }
    @Override public final void onActivityCreated(Activity activity, Bundle state) { }
    @Override public final void onActivityStarted(Activity activity) { }
    @Override public final void onActivityPaused(Activity activity) { }
    @Override public final void onActivityStopped(Activity activity) { }
    @Override public final void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    @Override public final void onActivityDestroyed(Activity activity) { }
}
