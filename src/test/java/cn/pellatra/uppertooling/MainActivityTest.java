/*
 * Drives MainActivity under Robolectric through the same WebBridge the page uses, and checks what
 * reaches the page, the system and the files. Each test starts from a freshly set-up activity with
 * a planted licence, Chinese speech available and every media file reporting 300 ms, and the
 * licence is cleared afterwards. Results are read back from shadows: the last script evaluated in
 * the WebView, started intents, toasts, and vibrator and AudioTrack state. PageRequest acts as
 * both a resource request and a permission request, so the clients can be called directly.
 */
package cn.pellatra.uppertooling;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.audio.WebBridge;

import com.pellatra.products.ProductGuideActivity;
import com.pellatra.products.ProductGuideTest;
import com.pellatra.trial.PlantedLicence;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The main screen as a licensed user has it (licence planted), reached through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest implements ShadowMediaPlayer.MediaInfoProvider {
    /**
     * The asset host URL that MainActivity loads first and that isAppAsset accepts; the https
     * scheme matters, as the http form is refused.
     */
    static final String PAGE = "https://appassets.androidplatform.net/index.html";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebBridge bridge;

    @Before
    public void open() throws Exception {
        // The licence is planted before the activity is built, since setup runs the whole creation
        // and resume.
        PlantedLicence.plant(RuntimeEnvironment.getApplication(), 3600);
        // Makes Locale.CHINA count as available, which TtsInitListener needs before it sets
        // ttsReady.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        ShadowMediaPlayer.setMediaInfoProvider(this);
        // setup runs create, start, resume and visible, so the page is already loaded when a test
        // begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The bridge is taken from the interface registered under the name the page uses, so calls
        // follow the same path as calls from the page.
        bridge = (WebBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidTraining");
    }

    @After
    public void close() {
        // Cleared after every test, so the next test starts with only its own planted licence.
        PlantedLicence.clear();
    }

    /** Every bundled prompt lasts 300 ms here. */
    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        // A duration of 300 ms with no preparation delay, so completion fires 300 ms after start
        // on the main looper's clock.
        return new ShadowMediaPlayer.MediaInfo(300, 0);
    }

    String lastScript() {
        // Most checks read only the latest script, so an assertion sees the last event dispatched,
        // not a history.
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pageIsServedFromAssetsAndPadded() throws Exception {
        assertEquals(PAGE, shadowOf(activity.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // False lets the asset page load; the body read from the intercepted response is the
        // bundled page, recognised by its call to AndroidTraining.playPrompt.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, new PageRequest(PAGE)));
        String page = new String(client.shouldInterceptRequest(activity.webView, new PageRequest(PAGE))
                .getData().readAllBytes(), UTF_8);
        assertTrue(page.contains("AndroidTraining.playPrompt"));
        assertEquals(404, client.shouldInterceptRequest(activity.webView,
                new PageRequest("https://appassets.androidplatform.net/missing.js")).getStatusCode());
        // The insets listener sits on the WebView's parent, so padding is read there; Insets.of(1,
        // 2, 3, 4) means left, top, right, bottom.
        View root = (View) activity.webView.getParent();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(2, root.getPaddingTop());
        assertEquals(4, root.getPaddingBottom());
    }

    @Test
    public void otherAddressesAreKeptOut() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A foreign resource gets null, so it is never served from the assets.
        assertNull(client.shouldInterceptRequest(activity.webView, new PageRequest("https://example.com/a.js")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView,
                new PageRequest("http://appassets.androidplatform.net/index.html")));
        // Even with RECORD_AUDIO granted, a request whose origin is not the asset host must be
        // denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PageRequest foreign = new PageRequest("https://example.com/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(foreign);
        assertEquals("denied", foreign.answer);
    }

    @Test
    public void promptPlaysThenEnds() {
        bridge.playPrompt("start");
        // The event is read from the script text the activity evaluated, so the test matches its
        // object literal.
        assertTrue(lastScript().contains("{state:\"playing\",id:\"start\"}"));
        assertEquals("start", activity.promptId);
        // Advancing the looper clock by the 300 ms duration lets the shadow player complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(lastScript().contains("{state:\"ended\",id:\"start\"}"));
        // Completion went through finishPrompt, which left no player behind.
        assertNull(activity.mediaPlayer);
        // No prompts/unknown.wav exists, so openFd fails and BridgeTask reports an error.
        bridge.playPrompt("unknown");
        assertTrue(lastScript().contains("{state:\"error\",id:\"unknown\"}"));
    }

    @Test
    public void replacedPlayerSaysNothing() {
        bridge.playPrompt("start");
        MediaPlayer first = activity.mediaPlayer;
        bridge.playPrompt("rest");
        // Completion of the replaced player arrives late; finishPrompt sees that it is not
        // activity.mediaPlayer and returns, so the last script is still the playing event for
        // rest.
        shadowOf(first).invokeCompletionListener();
        assertTrue(lastScript().contains("{state:\"playing\",id:\"rest\"}"));
        assertEquals("rest", activity.promptId);
    }

    @Test
    public void speechWaitsForChineseEngineThenSpeaksAtRate() {
        // Before onInit, ttsReady is false, so speak returns false and nothing reaches the engine.
        assertFalse(bridge.speak("开始训练"));
        assertNull(shadowOf(activity.tts).getLastSpokenText());
        // onInit is fired by hand with SUCCESS, which runs TtsInitListener and sets Chinese.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        bridge.setSpeechRate(1.25f);
        assertTrue(bridge.speak("开始训练"));
        assertEquals("开始训练", shadowOf(activity.tts).getLastSpokenText());
        // mParams is a private TextToSpeech field read by reflection; the test expects 1.25 to be
        // stored there as 125.
        Bundle params = ReflectionHelpers.getField(activity.tts, "mParams");
        assertEquals(125, params.getInt("rate"));
    }

    @Test
    public void mechanicalSoundStopsAfterItsTime() {
        bridge.playMechanical(500);
        // The track plays right after the call and is paused once 500 ms of looper time have
        // passed, with no further call from the page.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, activity.mechanicalSoundPlayer.track.getPlayState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, activity.mechanicalSoundPlayer.track.getPlayState());
    }

    @Test
    public void vibrationRunsUntilPause() {
        // vibrate drives the motor directly, with no hop to the UI thread.
        bridge.vibrate(300);
        ShadowVibrator vibrator = shadowOf(activity.hapticMotor.vibrator);
        assertTrue(vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());
        // Pausing the activity cancels the vibration although its 300 ms have not run out in
        // looper time.
        controller.pause();
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void trainingLogIsWrittenWherePicked() throws Exception {
        bridge.saveTrainingLog("第1组 完成");
        // The picker intent is recorded instead of shown, and its result is fed back by hand.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals(42, asked.requestCode);
        File file = File.createTempFile("log", ".txt");
        // RESULT_OK with a file Uri makes the activity write the held text into that file.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("第1组 完成", Files.readString(file.toPath()));
        // A provider that reports its write error only on close gets the failure toast alone.
        bridge.saveTrainingLog("第2组 完成");
        Uri provider = Uri.parse("content://log.provider/log.txt");
        // The resolver hands out a stream that fails only on close, so a write that seems to
        // succeed must still end in the failure toast.
        shadowOf(activity.getContentResolver()).registerOutputStream(provider, new ProductGuideTest.FailingClose());
        // Toasts are reset here so the count covers only this save.
        ShadowToast.reset();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(provider));
        // A count of exactly one shows that no success message came before the failure toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("保存失败，请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledSaveDropsTheLog() throws Exception {
        bridge.saveTrainingLog("第1组 完成");
        // A cancelled picker returns no data intent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(activity.pendingTrainingLog);
        File file = File.createTempFile("log", ".txt");
        // A late result under request 42 finds no text to write, so the file stays empty.
        activity.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(0, file.length());
    }

    @Test
    public void microphoneIsAskedForThenGranted() {
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        PageRequest mic = new PageRequest(PAGE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // The test process holds no RECORD_AUDIO yet, so the request is held and the system prompt
        // is requested.
        chrome.onPermissionRequest(mic);
        assertEquals(mic, activity.pendingPermission);
        assertEquals(73, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A granted answer grants the held request with audio capture alone.
        activity.onRequestPermissionsResult(73, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, mic.answer);
        // With the permission now held, a new request is granted at once without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PageRequest held = new PageRequest(PAGE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(held);
        assertEquals("granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, held.answer);
    }

    @Test
    public void microphoneDeniedRefusedOrNotAudio() {
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        PageRequest denied = new PageRequest(PAGE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(denied);
        activity.onRequestPermissionsResult(73, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("denied", denied.answer);
        PageRequest empty = new PageRequest(PAGE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(empty);
        // Empty arrays, as when the permission dialog is dismissed, also deny the held request.
        activity.onRequestPermissionsResult(73, new String[0], new int[0]);
        assertEquals("denied", empty.answer);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With RECORD_AUDIO granted, adding video capture still denies the whole request.
        PageRequest camera = new PageRequest(PAGE, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        assertEquals("denied", camera.answer);
    }

    @Test
    public void backClosesDialogElseLeaves() {
        activity.onBackPressed();
        // Back asks the page, through a script, whether a dialog is open.
        assertTrue(lastScript().contains("dialog[open]"));
        // The callback passed with that script is invoked directly with each possible answer from
        // the page.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkLongPressIsConsumed() {
        // SRC_ANCHOR_TYPE with a link target must be consumed, while UNKNOWN_TYPE must pass
        // through.
        shadowOf(activity.webView).setHitTestResult(org.robolectric.shadows.ShadowWebView
                .createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/"));
        assertTrue(shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView));
        shadowOf(activity.webView).setHitTestResult(org.robolectric.shadows.ShadowWebView
                .createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView));
    }

    @Test
    public void lifecycleTellsThePageAndReleasesNativeParts() {
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled());
        // A held microphone request and a playing sound give pause and destroy something to
        // release.
        PageRequest mic = new PageRequest(PAGE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(mic);
        bridge.playMechanical(500);
        controller.pause();
        // The pause event is exactly the last script, so nothing else is evaluated after it during
        // pause.
        assertEquals("document.dispatchEvent(new Event('upper-native-pause'))", lastScript());
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, activity.mechanicalSoundPlayer.track.getPlayState());
        controller.saveInstanceState(new Bundle()).stop().destroy();
        // Destroy denies the request still held, so the page is not left waiting.
        assertEquals("denied", mic.answer);
        assertNull(activity.mechanicalSoundPlayer.track);
        assertTrue(shadowOf(activity.webView).wasDestroyCalled());
        // The bridge is removed on destroy, so the page can no longer reach the activity.
        assertNull(shadowOf(activity.webView).getJavascriptInterface("AndroidTraining"));
    }

    @Test
    public void pageShowsEditionExpiryAndOpensGuide() {
        assertEquals("正式版", bridge.edition());
        // The expected expiry is 2000 + 86400 = 88400 seconds after the epoch, formatted to the
        // minute in the default time zone.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                .format(new java.util.Date((2000L + 86400L) * 1000L)), bridge.expiry());
        bridge.openGuide();
        assertEquals(ProductGuideActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A request from the page: a resource load or a permission prompt; it keeps its answer. */
    static final class PageRequest extends PermissionRequest implements WebResourceRequest {
        /**
         * getUrl and getOrigin both return this one Uri.
         */
        final Uri uri;
        final String[] resources;
        /**
         * Empty until grant or deny runs; grant records the granted resources joined by commas.
         */
        String answer = "";

        PageRequest(String url, String... resources) {
            this.uri = Uri.parse(url);
            this.resources = resources;
        }

        @Override public Uri getUrl() { return uri; }
        @Override public Uri getOrigin() { return uri; }
        @Override public String[] getResources() { return resources; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        @Override public void grant(String[] granted) { answer = "granted " + String.join(",", granted); }
        @Override public void deny() { answer = "denied"; }
    }
}
