/*
 * Carries one bridge call from the page's thread to the UI thread, dispatching on mode, and also
 * serves as the listener for the prompt player it creates. Prompt playback shares
 * activity.mediaPlayer and activity.promptId with stopAudio. Every change of prompt state reaches
 * the page through dispatchPrompt as playing, ended or error.
 */
package app.audio;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import cn.pellatra.uppertooling.MainActivity;

import com.pellatra.products.ProductGuideActivity;

/**
 * A bridge call run on the UI thread. Mode 0 plays the bundled prompt named by payload and also
 * listens to its player; 1 plays the mechanical sound for payload ms; 2 asks where to save the
 * training log in payload (request 42); 3 opens the product guide.
 */
public final class BridgeTask implements Runnable, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public final MainActivity activity;
    /**
     * The type depends on mode: a prompt id String, an Integer duration, the log text, or null.
     */
    public final Object payload;
    public final int mode;

    public BridgeTask(MainActivity activity, Object payload, int mode) {
        this.activity = activity;
        this.payload = payload;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Any prompt still playing is stopped first, so a new prompt replaces the old one
                // instead of overlapping it.
                activity.stopAudio();
                String id = (String) payload;
                MediaPlayer player = new MediaPlayer();
                // An id with no bundled prompt fails to open and gives the error event.
                try (AssetFileDescriptor file = activity.getAssets().openFd("prompts/" + id + ".wav")) {
                    player.setDataSource(file);
                    player.setOnCompletionListener(this);
                    player.setOnErrorListener(this);
                    // prepare is synchronous, so start can follow at once with the whole file
                    // ready.
                    player.prepare();
                    player.start();
                    // Kept only once started, so a failed start leaves no released player behind.
                    activity.mediaPlayer = player;
                    activity.promptId = id;
                    activity.dispatchPrompt("playing", id);
                } catch (Exception e) {
                    // The player never became activity.mediaPlayer, so it is released here, as
                    // nothing else holds it.
                    player.release();
                    activity.dispatchPrompt("error", id);
                }
                break;
            case 1:
                activity.mechanicalSoundPlayer.play((Integer) payload);
                break;
            case 2:
                // The text waits in the activity until the picked document comes back in
                // onActivityResult under request 42.
                activity.pendingTrainingLog = (String) payload;
                activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TITLE, "训练记录.txt"), 42);
                break;
            default:
                activity.startActivity(new Intent(activity, ProductGuideActivity.class));
                break;
        }
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        finishPrompt(player, "ended");
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        finishPrompt(player, "error");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, and the page gets a single error event instead of error followed by ended.
        return true;
    }

    /** A player that was stopped or replaced since says nothing, as its prompt is no longer shown. */
    public final void finishPrompt(MediaPlayer player, String state) {
        if (player != activity.mediaPlayer) return;
        // The id is read before stopAudio, so the event names the prompt that was playing.
        String id = activity.promptId;
        activity.stopAudio();
        activity.dispatchPrompt(state, id);
    }
}
