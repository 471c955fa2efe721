/*
 * Runs when the TextToSpeech engine finishes starting and sets activity.ttsReady, which
 * WebBridge.speak checks before it speaks.
 */
package app.audio;

import android.speech.tts.TextToSpeech;

import cn.pellatra.uppertooling.MainActivity;

import java.util.Locale;

/** Marks speech ready once the engine is up and speaks Chinese. */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;

    public TtsInitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) return;
        // setLanguage returns LANG_AVAILABLE or a higher country match when Chinese is supported,
        // and a negative code when it is missing or unsupported; only the first case sets ready.
        activity.ttsReady = activity.tts.setLanguage(Locale.CHINA) >= TextToSpeech.LANG_AVAILABLE;
    }
}
