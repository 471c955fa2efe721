/*
 * Hosts the training web app in a full-screen WebView loaded from the app-asset host, and owns the
 * native resources the page drives through the "AndroidTraining" bridge and helper clients: a
 * MediaPlayer, text-to-speech, haptics and mechanical sound. Helpers reach shared state through
 * the public fields. The page's Android permission request waits in pendingPermission until the
 * result for code 73 arrives. A training log waits in pendingTrainingLog until the document result
 * for code 42. Pausing silences every sound source and tells the page, and destroying releases
 * each resource before the WebView itself.
 */
package cn.pellatra.uppertooling;

import app.audio.AssetWebViewClient;
import app.audio.BackOnFalseCallback;
import app.audio.HapticMotor;
import app.audio.InsetsPaddingListener;
import app.audio.LinkLongPressGuard;
import app.audio.MechanicalSoundPlayer;
import app.audio.PermissionChromeClient;
import app.audio.TtsInitListener;
import app.audio.WebBridge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pellatra.trial.TrialAccess;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Passed as the mode of InsetsPaddingListener. The product guide screen passes 1 instead.
     */
    public static final int DEFAULT_STATE = 0;
    /**
     * Volatile and reset to "" by stopAudio each time playback is torn down.
     */
    public volatile String promptId = "";
    public String pendingTrainingLog;
    public MechanicalSoundPlayer mechanicalSoundPlayer;
    public HapticMotor hapticMotor;
    public PermissionRequest pendingPermission;
    /**
     * Volatile. stopAudio nulls it before stopping the old player, so later reads of the field see
     * no player while that one is released.
     */
    public volatile MediaPlayer mediaPlayer;
    public TextToSpeech tts;
    public boolean ttsReady;
    public WebView webView;
    public float speechRate = 0.85F;

    public static boolean isAppAsset(Uri uri) {
        return "https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost());
    }

    /**
     * JSONObject.quote turns each value into an escaped JS string literal, so a state such as a"b
     * cannot break out of the detail object. The log line is written even when no WebView exists.
     */
    public final void dispatchPrompt(String promptState, String promptId) {
        WebView view = webView;
        if (view != null) {
            view.evaluateJavascript("window.dispatchEvent(new CustomEvent('upper-prompt',{detail:{state:" + JSONObject.quote(promptState) + ",id:" + JSONObject.quote(promptId) + "}}))", null);
        }
        Log.i("UpperOfflinePrompt", promptState + " id=" + promptId);
    }

    /**
     * The field is read and cleared before touching the player. stop() can throw
     * IllegalStateException in some MediaPlayer states, for example when the player was never
     * prepared, so that exception is ignored and release still runs.
     */
    public final void stopAudio() {
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        promptId = "";
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Writes only when the picker returned a URI and a log is waiting. Request code 42 must
        // match the one used to launch the picker.
        if (requestCode == 42 && resultCode == RESULT_OK && intent != null && pendingTrainingLog != null) {
            try (OutputStream output = getContentResolver().openOutputStream(intent.getData())) {
                if (output != null) {
                    output.write(pendingTrainingLog.getBytes(StandardCharsets.UTF_8));
                    // A provider may report its write error only on close, so success waits for it.
                    output.close();
                    Toast.makeText(this, "训练记录已保存", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
        // Cleared on every result, including cancel and failure, so an unsaved log is dropped and
        // must be produced again.
        pendingTrainingLog = null;
    }

    @Override
    public final void onBackPressed() {
        // The script closes the topmost open <dialog> and yields true, or false if none is open.
        // That result goes to BackOnFalseCallback. With no WebView, Back does nothing.
        if (webView != null) webView.evaluateJavascript("(function(){const d=document.querySelector('dialog[open]');if(d){d.close();return true;}return false;})()",
                new BackOnFalseCallback(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hapticMotor = new HapticMotor(this);
        mechanicalSoundPlayer = new MechanicalSoundPlayer(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        root.addView(webView);
        setContentView(root);
        // The insets listener is attached only on API 30 and above.
        if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(DEFAULT_STATE));
        // WebView 禁止文件和内容访问。
        WebSettings settings = webView.getSettings();
        // Fixes text at 100%, so the system font-size setting does not rescale the page layout.
        settings.setTextZoom(100);
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        // Lets page scripts start audio without a tap. Any http resource on the https page is
        // blocked.
        settings.setMediaPlaybackRequiresUserGesture(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebView.setWebContentsDebuggingEnabled(false);
        webView.setOnLongClickListener(new LinkLongPressGuard(this));
        webView.setWebChromeClient(new PermissionChromeClient(this));
        // Appears to page scripts as window.AndroidTraining. onDestroy removes it before
        // destroying the WebView.
        webView.addJavascriptInterface(new WebBridge(this), "AndroidTraining");
        webView.setWebViewClient(new AssetWebViewClient(this));
        // The engine initialises asynchronously and reports to TtsInitListener. ttsReady starts
        // false.
        tts = new TextToSpeech(this, new TtsInitListener(this));
        // A fresh start loads the asset index page. A recreated activity restores the WebView
        // history and state written in onSaveInstanceState.
        if (savedInstanceState == null) webView.loadUrl("https://appassets.androidplatform.net/index.html"); else webView.restoreState(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        stopAudio();
        // Beyond stopping the mechanical sound, this frees its track, nulls the track and zeroes
        // stopAttempts, which onPause does not do.
        if (mechanicalSoundPlayer != null) { mechanicalSoundPlayer.stop(); if (mechanicalSoundPlayer.track != null) { mechanicalSoundPlayer.track.release(); mechanicalSoundPlayer.track = null; } mechanicalSoundPlayer.stopAttempts = 0; }
        if (hapticMotor != null) hapticMotor.stop();
        if (tts != null) { tts.stop(); tts.shutdown(); }
        // A request still pending is denied so the page is not left waiting on a permission prompt
        // that will never resolve.
        if (pendingPermission != null) { pendingPermission.deny(); pendingPermission = null; }
        if (webView != null) { webView.removeJavascriptInterface("AndroidTraining"); webView.destroy(); }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        stopAudio();
        if (mechanicalSoundPlayer != null) mechanicalSoundPlayer.stop();
        if (hapticMotor != null) hapticMotor.stop();
        // The pause event is dispatched before WebView.onPause, while the page can still handle
        // it.
        if (webView != null) { webView.evaluateJavascript("document.dispatchEvent(new Event('upper-native-pause'))", null); webView.onPause(); }
        if (tts != null) tts.stop();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The field is taken and cleared first, so a request is answered once. Only the first
        // grant result is checked, and a grant covers audio capture only.
        if (requestCode == 73 && pendingPermission != null) {
            PermissionRequest request = pendingPermission; pendingPermission = null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}); else request.deny();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The WebView resumes only when TrialAccess.ensure returns true.
        if (TrialAccess.ensure(this) && webView != null) webView.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); webView.saveState(outState); }

}
