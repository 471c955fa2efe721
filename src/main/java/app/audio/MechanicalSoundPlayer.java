package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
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
    public static final int SAMPLE_RATE = 22050;

    public MechanicalSoundPlayer(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Plays a synthesized ratchet, a click over a low hum repeated every 100 ms, until the deferred
     * stop after ms. The track is made once and kept until the activity releases it.
     */
    public final void play(int ms) {
        stop();
        if (track == null) {
            byte[] pcm = new byte[SAMPLE_RATE / 10 * 2];
            for (int i = 0; i < pcm.length / 2; i++) {
                double t = i / (double) SAMPLE_RATE;
                int sample = (int) (4000 * Math.sin(2 * Math.PI * 110 * t)
                        + 14000 * Math.exp(-i / 60.0) * Math.sin(2 * Math.PI * 1800 * t));
                // 16-bit little-endian PCM.
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
            track.write(pcm, 0, pcm.length);
            track.setLoopPoints(0, pcm.length / 2, -1);
        }
        try {
            // A kept track is paused by stop(), so it starts again from the beginning.
            track.setPlaybackHeadPosition(0);
            track.play();
            Log.i("UpperMechanicalAudio", "playing " + ms + " ms");
            handler.postDelayed(stopRunnable, ms);
        } catch (IllegalStateException e) {
            Log.w("UpperMechanicalAudio", "track unusable", e);
        }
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
