/*
 * Robolectric tests of TrialActivity with no licence: every submission ends in the
 * go-online-and-retry state. The tests cover the retry flow, invite-link parsing, and how server
 * replies change the screen. Those replies are fed in directly through BackgroundTask.
 * PhoneStart.launch opens the app from a link string, and PhoneStart.settle lets the background
 * submission finish. Invite and authorisation codes are checked in the pellatra-trial-v1
 * preferences.
 */
package com.pellatra.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import app.ui.BackgroundTask;

import cn.pellatra.uppertooling.PhoneStart;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The trial gate, unlicensed as every build here is: activation ends refused. */
@RunWith(RobolectricTestRunner.class)
public class TrialGateTest {
    /**
     * 24 characters of letters, digits, underscore and hyphen. malformedLinkCodesAreDropped builds
     * its bad codes from it by changing the length or a character.
     */
    static final String CODE = "Abcdefghij_klmnopqrst-12";

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pellatra-trial-v1", Context.MODE_PRIVATE);
    }

    @Test
    public void launchEndsRefusedAndRetrySubmitsAgain() throws Exception {
        TrialActivity gate = (TrialActivity) PhoneStart.launch("");
        // Exactly these two texts means the screen holds only the failure line and the retry
        // button.
        assertEquals(List.of("请联网后重试", "重试"), PhoneStart.texts(gate));
        View retry = PhoneStart.find(gate, "重试");
        retry.performClick();
        // Right after the click the button is disabled and submitting is true, before any
        // background work runs. After settling, submitting is false and the screen has been
        // rebuilt, so the retry view is a new object.
        assertFalse(retry.isEnabled());
        assertTrue(gate.submitting);
        PhoneStart.settle();
        assertFalse(gate.submitting);
        assertNotSame(retry, PhoneStart.find(gate, "重试"));
    }

    @Test
    public void activationLinkStoresCodeAndSubmits() throws Exception {
        TrialActivity gate = (TrialActivity) PhoneStart.launch("uppertooling://activate?code=" + CODE);
        assertEquals(CODE, prefs().getString("invite_code", null));
        assertEquals(List.of("请联网后重试", "重试"), PhoneStart.texts(gate));
    }

    @Test
    public void malformedLinkCodesAreDropped() throws Exception {
        // Codes one character short (23), one too long (25), with the underscore turned into a
        // dot, and empty. Each must leave invite_code unset, yet the gate still submits and ends
        // refused.
        String[] codes = {CODE.substring(1), CODE + "x", CODE.replace('_', '.'), ""};
        for (String code : codes) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("uppertooling://activate?code=" + code));
            TrialActivity gate = Robolectric.buildActivity(TrialActivity.class, link).setup().get();
            assertNull(code, prefs().getString("invite_code", null));
            PhoneStart.settle();
            assertEquals(code, List.of("请联网后重试", "重试"), PhoneStart.texts(gate));
        }
    }

    @Test
    public void expiredReplyShowsDeviceCodeAndTakesAuthorizationCode() throws Exception {
        TrialActivity gate = (TrialActivity) PhoneStart.launch("");
        // Running the task directly with a canned reply skips the network and shows the expired
        // state at once.
        new BackgroundTask(gate, new JSONObject().put("status", "expired").put("device_code", "1A2B3C4D"), 1).run();
        assertTrue(PhoneStart.texts(gate).contains("设备号：1A2B3C4D"));
        PhoneStart.find(gate, "复制设备号").performClick();
        ClipboardManager clipboard = (ClipboardManager) gate.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1A2B3C4D", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        // A code that is too short is rejected on the spot with the incomplete message, and no
        // submission starts.
        gate.codeInput.setText("LG12AB");
        gate.actionButton.performClick();
        assertEquals("授权码不完整", gate.statusText.getText().toString());
        assertFalse(gate.submitting);

        // Case, dashes and spaces are normalised away before the check.
        gate.codeInput.setText(" lg0123-4567 89ab-cdef 0123-4567-89ab-cdef-0123-4567 ");
        gate.actionButton.performClick();
        assertEquals("LG0123456789ABCDEF0123456789ABCDEF01234567", prefs().getString("authorization_code", null));
        // While the submission runs, the status shows the confirming text and the button is
        // disabled. Settling returns the failure text and re-enables the button.
        assertEquals("正在确认…", gate.statusText.getText().toString());
        assertFalse(gate.actionButton.isEnabled());
        PhoneStart.settle();
        assertEquals("请联网后重试", gate.statusText.getText().toString());
        assertTrue(gate.actionButton.isEnabled());
    }

    @Test
    public void malformedDeviceCodeAndUnknownStatus() throws Exception {
        TrialActivity gate = (TrialActivity) PhoneStart.launch("");
        // A lowercase device code is not shown as given: the placeholder appears and copying is
        // disabled.
        new BackgroundTask(gate, new JSONObject().put("status", "expired").put("device_code", "1a2b3c4d"), 1).run();
        assertTrue(PhoneStart.texts(gate).contains("设备号：暂未获取"));
        assertFalse(PhoneStart.find(gate, "复制设备号").isEnabled());

        TrialActivity other = (TrialActivity) PhoneStart.launch("");
        // An unknown status falls back to a generic try-later message as the first text.
        new BackgroundTask(other, new JSONObject().put("status", "blocked"), 1).run();
        assertEquals("暂时无法打开，请稍后重试", PhoneStart.texts(other).get(0));
    }
}
