/*
 * Runs one of two delayed jobs chosen by mode, with target cast to the type that the job needs.
 * The stop job ends a mechanical sound. The refresh job calls TrialRuntime.activate and then
 * always clears TrialRuntime.checked.
 */
package app.audio;

import android.app.Application;

import com.pellatra.trial.TrialRuntime;

/**
 * Mode 0 is the deferred stop of a MechanicalSoundPlayer; mode 1 is the watchdog's background
 * licence refresh for an Application, run on its own thread.
 */
public final class DeferredTask implements Runnable {
    public final Object target;
    public final int mode;

    public DeferredTask(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ((MechanicalSoundPlayer) target).stop();
                break;
            default:
                try {
                    TrialRuntime.activate((Application) target);
                } catch (Exception ignored) {
                    // A failed refresh keeps the current envelope; the next tick may try again.
                } finally {
                    // Cleared in finally whether activate returned or threw, so the flag never
                    // stays set after this run.
                    TrialRuntime.checked = false;
                }
                break;
        }
    }
}
