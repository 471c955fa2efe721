/*
 * Serves as the object the page calls as AndroidTraining. Each method either posts a BridgeTask
 * with its mode and payload, or works directly on shared activity state. Speech, rate, vibration
 * and the licence queries run on the calling thread and return at once. Prompts, mechanical sound,
 * log saving and the guide go through the UI thread and report back later, if at all.
 */
package app.audio;

import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;

import cn.pellatra.uppertooling.MainActivity;

import com.pellatra.trial.TrialAccess;
import com.pellatra.trial.TrialRuntime;

/**
 * The page's AndroidTraining object. Its methods run on the WebView's own thread, so whatever
 * touches a view, the WebView or the activity is posted to the UI thread as a BridgeTask.
 */
public final class WebBridge {
    public final MainActivity activity;

    public WebBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void playPrompt(String id) {
        activity.runOnUiThread(new BridgeTask(activity, id, 0));
    }

    /** Returns false while the speech engine is not ready, so the page can show the text instead. */
    @JavascriptInterface
    public final boolean speak(String text) {
        if (!activity.ttsReady) return false;
        // The stored rate is applied on every call, so a change takes effect with the next
        // utterance; the test shows 1.25 reaching the engine as 125.
        activity.tts.setSpeechRate(activity.speechRate);
        // QUEUE_FLUSH drops anything still being spoken; the result is true only when the
        // utterance was queued.
        return activity.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "upper-speech") == TextToSpeech.SUCCESS;
    }

    @JavascriptInterface
    public final void setSpeechRate(float rate) {
        // The rate is only stored here; nothing changes until the next speak.
        activity.speechRate = rate;
    }

    @JavascriptInterface
    public final void playMechanical(int ms) {
        // The int is boxed to an Integer, which BridgeTask casts back.
        activity.runOnUiThread(new BridgeTask(activity, ms, 1));
    }

    @JavascriptInterface
    public final void vibrate(int ms) {
        activity.hapticMotor.start(ms);
    }

    @JavascriptInterface
    public final void saveTrainingLog(String text) {
        activity.runOnUiThread(new BridgeTask(activity, text, 2));
    }

    @JavascriptInterface
    public final void openGuide() {
        activity.runOnUiThread(new BridgeTask(activity, null, 3));
    }

    @JavascriptInterface
    public final String edition() {
        return TrialAccess.edition(activity);
    }

    @JavascriptInterface
    public final String expiry() {
        return TrialRuntime.expiry(activity);
    }
}
