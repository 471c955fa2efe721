package app.audio;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.pellatra.uppertooling.MainActivity;

public final class MechanicalSoundPlayer {
    public final MainActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DeferredTask stopRunnable = new DeferredTask(this, 0);
    public AudioTrack track;
    public int stopAttempts = 0;

    public MechanicalSoundPlayer(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Cancels any pending deferred stop first so it cannot fire after this explicit stop; a
     * missing track is a no-op.
     */
    public final void stop() {
        handler.removeCallbacks(stopRunnable);
        if (track == null) return;
        try {
            // Only a playing track is paused, and an IllegalStateException from a track in an
            // unusable state is ignored.
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                track.pause();
                Log.i("UpperMechanicalAudio", "stopped");
            }
        } catch (IllegalStateException ignored) {
        }
    }
}
