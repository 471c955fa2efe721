/*
 * Plants a licence for tests by filling TrialRuntime's static caches and the trial preferences
 * directly. plant() sets the signature flag, the envelope text and the parsed body, then stores
 * the same text with a boot count and an uptime anchor. clear() nulls those statics and resets
 * checked, because they otherwise carry over between tests in one process.
 */
package com.pellatra.trial;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * Test code only: no envelope can be signed here, so tests of the screens behind the gate plant a
 * verified one in TrialRuntime's public cache fields. clear() must follow each test.
 */
public final class PlantedLicence {
    public static final String TEXT = "planted-envelope";

    /** A standard edition, issued at 2000 s, with a lease of leaseSeconds and a day to expiry. */
    public static JSONObject plant(Context context, long leaseSeconds) throws Exception {
        // Times are in seconds: issued at 2000, authorised from 1500, expiring at 88400. With
        // leaseSeconds 600 the lease ends at 2600. Only the recording feature is set.
        JSONObject body = new JSONObject().put("status", "active").put("app_id", "upper-tooling")
                .put("edition", "single_standard").put("started_at", 1000L).put("issued_at", 2000L)
                .put("authorized_from", 1500L).put("expires_at", 2000L + 86400L)
                .put("lease_until", 2000L + leaseSeconds)
                .put("features", new JSONObject().put("recording", true));
        TrialRuntime.cachedSignatureValid = true;
        TrialRuntime.cachedEnvelopeText = TEXT;
        TrialRuntime.cachedEnvelope = body;
        // Global boot_count 7 matches the stored boot 7. TrialRuntimeTest shows that a mismatch is
        // refused, so both values must be written together.
        Settings.Global.putInt(context.getContentResolver(), "boot_count", 7);
        // The anchor is the current uptime, so time elapsed since planting starts at zero.
        // commit() writes synchronously, so the very next check sees it.
        TrialRuntime.preferences(context).edit().putString("envelope", TEXT)
                .putLong("anchor", SystemClock.elapsedRealtime()).putInt("boot", 7).commit();
        // The body returned is the same object that was cached, so a test can change it to alter
        // what the runtime sees.
        return body;
    }

    public static void clear() {
        TrialRuntime.cachedSignatureValid = null;
        TrialRuntime.cachedEnvelopeText = null;
        TrialRuntime.cachedEnvelope = null;
        TrialRuntime.checked = false;
    }
}
