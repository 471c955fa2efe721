/*
 * Robolectric tests of TrialRuntime and TrialAccess. They cover the watchdog that sends resumed
 * screens to the gate, and the conditions allowed() checks: signature, boot count, lease length,
 * status and elapsed uptime. They also cover mapping a package name to an app id and a main
 * screen. The @After hook clears the statics that PlantedLicence fills. tick() advances the main
 * looper by 60 s, which the tests rely on to run a watchdog pass.
 */
package com.pellatra.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import cn.pellatra.uppertooling.MainActivity;
import cn.pellatra.uppertooling.PhoneStart;

import com.pellatra.products.ProductGuideActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrialRuntimeTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clear() {
        PlantedLicence.clear();
    }

    void tick() {
        // Idling for 60 s of simulated time runs every delayed main-looper callback due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }

    @Test
    public void watchdogSendsResumedScreenToGate() throws Exception {
        // The process start comes before any activity is built, so the watchdog is running when
        // the guide resumes, and contextRef points at the resumed guide.
        PhoneStart.startProcess();
        ProductGuideActivity guide = Robolectric.buildActivity(ProductGuideActivity.class).setup().get();
        assertSame(guide, TrialRuntime.contextRef.get());
        tick();
        assertTrue(guide.isFinishing());
        assertEquals(TrialActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void watchdogLeavesTheGateItself() throws Exception {
        TrialActivity gate = (TrialActivity) PhoneStart.launch("");
        assertSame(gate, TrialRuntime.contextRef.get());
        tick();
        // The gate itself is exempt: after a tick it is neither finished nor redirected.
        assertFalse(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void licensedGateOpensMainAndWatchdogRefreshesInBackground() throws Exception {
        PlantedLicence.plant(app, 600);
        assertTrue(PhoneStart.launch("") instanceof MainActivity);
        // feature() reads the planted features object: recording is true, and camera is absent, so
        // false.
        assertTrue(TrialRuntime.feature(app, "recording"));
        assertFalse(TrialRuntime.feature(app, "camera"));
        assertTrue(TrialAccess.feature(app, "recording"));
        // The lease ends within 15 minutes, so the tick starts a refresh. Holding the package
        // manager's lock keeps that refresh inside activate while the test looks at it.
        Thread refresh;
        synchronized (ReflectionHelpers.getStaticField(ShadowPackageManager.class, "lock")) {
            tick();
            // checked is read while the lock still holds the refresh inside activate, so it shows
            // the in-flight state. After the join it is false again.
            assertTrue(TrialRuntime.checked);
            refresh = PhoneStart.thread("trial-refresh");
        }
        refresh.join(30000);
        // activate failed (no device id, no server), which is ignored; a later tick may try again.
        assertFalse(TrialRuntime.checked);
        // A failed refresh leaves the planted licence in force.
        assertTrue(TrialRuntime.allowed(app));
    }

    @Test
    public void publicCallsRefuseWithoutLicence() throws Exception {
        assertFalse(TrialAccess.allowed(app));
        assertFalse(TrialAccess.feature(app, "recording"));
        // Without a licence each call returns its refusal value: false, the test-edition label,
        // the not-activated text and null details.
        assertEquals("测试版", TrialAccess.edition(app));
        assertFalse(TrialRuntime.allowed(app));
        assertFalse(TrialRuntime.feature(app, "recording"));
        assertEquals("尚未激活", TrialRuntime.expiry(app));
        assertNull(TrialRuntime.details(app));
        // appId and mainIntent depend only on the package name and need no licence.
        assertEquals("upper-tooling", TrialRuntime.appId(app));
        assertEquals("cn.pellatra.uppertooling.MainActivity",
                TrialRuntime.mainIntent(app).getComponent().getClassName());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // With an ANDROID_ID set, the hash is 256 bits written as 64 lowercase hex characters.
        assertTrue(TrialRuntime.deviceHash(app).matches("[0-9a-f]{64}"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Unlicensed, MainActivity finishes itself at setup and starts the gate.
        assertTrue(main.isFinishing());
        assertEquals(TrialActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badSignatureIsRefused() throws Exception {
        // A hand-built envelope whose signature was never made for that payload must make
        // verifyEnvelope throw a SecurityException with the invalid-signature message.
        String forged = new JSONObject()
                .put("payload", Base64.encodeToString("{\"app_id\":\"upper-tooling\"}".getBytes(), Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(new byte[256], Base64.NO_WRAP)).toString();
        try {
            TrialRuntime.verifyEnvelope(app, forged);
            fail();
        } catch (SecurityException expected) {
            assertEquals("验证签名无效", expected.getMessage());
        }
        // A planted envelope does not pass on a package without the release signature.
        PlantedLicence.plant(app, 600);
        // Nulling the cached flag forces allowed() to check the signature again instead of
        // trusting the planted value.
        TrialRuntime.cachedSignatureValid = null;
        assertFalse(TrialRuntime.allowed(app));
    }

    @Test
    public void allowedHoldsOnlyOnTheSameBootWithinTheLease() throws Exception {
        JSONObject body = PlantedLicence.plant(app, 600);
        assertTrue(TrialRuntime.allowed(app));
        // Each step breaks one condition and restores it before the next. First, a stored boot of
        // 6 against the system's 7 is refused.
        TrialRuntime.preferences(app).edit().putInt("boot", 6).commit();
        assertFalse(TrialRuntime.allowed(app));
        TrialRuntime.preferences(app).edit().putInt("boot", 7).commit();
        // A lease longer than six hours past issue (2000 + 21601) is refused, while 600 s passes.
        body.put("lease_until", 2000L + 6 * 3600 + 1);
        assertFalse(TrialRuntime.allowed(app));
        body.put("lease_until", 2000L + 600);
        body.put("status", "revoked");
        assertFalse(TrialRuntime.allowed(app));
        body.put("status", "active");
        // Advancing uptime 600 s past the anchor gives 2000 + 600 = 2600, which reaches
        // lease_until, so allowed() refuses even with everything else intact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        assertFalse(TrialRuntime.allowed(app));
    }

    @Test
    public void otherPackagesMapToTheirMainScreen() {
        // Known trial packages map to their full app's main screen. An unknown trial package makes
        // appId throw IllegalArgumentException.
        assertEquals("com.radarcat.app.MainActivity",
                TrialRuntime.mainIntent(new OtherPackage("com.radarcat.review.trial")).getComponent().getClassName());
        assertEquals("cn.pellatra.driverstation.MainActivity",
                TrialRuntime.mainIntent(new OtherPackage("cn.pellatra.teamcontrol.trial")).getComponent().getClassName());
        try {
            TrialRuntime.appId(new OtherPackage("cn.example.other.trial"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // A full edition's package has no ".trial" and is always let through.
        Context full = new OtherPackage("cn.pellatra.uppertooling");
        assertTrue(TrialAccess.allowed(full));
        assertTrue(TrialAccess.feature(full, "recording"));
        assertEquals("正式版", TrialAccess.edition(full));
    }

    /**
     * Wraps the test application but reports the given package name, so the mapping and edition
     * checks can run against other packages.
     */
    static final class OtherPackage extends ContextWrapper {
        final String packageName;

        OtherPackage(String packageName) {
            super(RuntimeEnvironment.getApplication());
            this.packageName = packageName;
        }

        @Override
        public String getPackageName() {
            return packageName;
        }
    }
}
