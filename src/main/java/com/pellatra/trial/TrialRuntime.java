/*
 * Holds the trial licence state for one device. activate posts the app id, device hash, version
 * and any stored codes to the activation server. It verifies the signed reply with verifyEnvelope,
 * then saves it along with the elapsed-realtime anchor and the boot count. allowed re-reads that
 * envelope and checks status, validity window and lease against the time elapsed since the anchor,
 * never against the wall clock. Both require isSignatureValid. Its result and the last verified
 * envelope are cached in static volatile fields.
 */
package com.pellatra.trial;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import trial.ui.ActivityLifecycleTracker;
import trial.ui.TrialWatchdog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrialRuntime {
    public static final String BASE = "https://activation.example";
    /**
     * Base64 X.509 RSA public key that verifyEnvelope uses to check each envelope's SHA256withRSA
     * signature.
     */
    private static final String PUBLIC_KEY =
 "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAixHet8DqldVCyph0Cah5dpk0OsNlIQaa5+/9fT7u6NJ/Fh5j3nCMckSVEZh90N4ABzmRPrSHm2JvhFfjdoi4M5T7+gjP3f+Oo8URPidLYroht0nNisPqdPuV7ErG/dG8Bq0BnIrwqg3PS2zjoy9QlBP5nu97tCZpYOIB5SjsU9EfGuZLrVVoBDPNVnYUBQNDxnnkOcyhngsp8ymQLU5UZlZj+VSQcLVcfE2IJZXEz9jWRIl+goyZqK3aSOfmlAHqL6pQVH8c2eisv7N1M1nIRLyk8WkIozr1GBuHr1MKY90QhJDfUaT1kA9t8nE+S7l+PG58HthqhKz5laKyDcm+JwIDAQAB";
    /**
     * Lowercase hex SHA-256 that the single signing certificate must match in isSignatureValid.
     */
    private static final String RELEASE_SHA256 =
 "927b0581b98925050d1ca23cd03121fc03996555e13e288e2c4efdef0a6420bc";
    /**
     * The raw text and parsed body of the last envelope that passed verification, both written
     * only after every check succeeds.
     */
    public static volatile String cachedEnvelopeText;
    public static volatile JSONObject cachedEnvelope;
    /**
     * Null until a signature check completes; a check that throws leaves it null, so the next call
     * tries again.
     */
    public static volatile Boolean cachedSignatureValid;

    public static volatile boolean checked;
    public static WeakReference<Context> contextRef =
            new WeakReference<Context>(null);

    /**
     * The watchdog is first posted to run on the main thread after 60000 ms.
     */
    public static void install(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new TrialWatchdog(application, handler), 60000);
    }

    /**
     * Estimates server time as issued_at plus the whole seconds elapsed since the anchor. For
     * example, issued 1000, lease_until 4600, expires_at 9000, anchor 50000 ms and now 230000 ms
     * give delta 180 s. Since 180 < 3600 and 1180 lies in [authorized_from, 9000), access is
     * allowed.
     */
    public static boolean allowed(Context context) {
        try {
            if (!isSignatureValid(context)) return false;
            SharedPreferences prefs = preferences(context);
            JSONObject env = verifyEnvelope(context, prefs.getString("envelope", ""));
            String status = env.getString("status");
            long authorizedFrom = env.optLong("authorized_from", 0);
            long startedAt = env.getLong("started_at");
            long issued = env.getLong("issued_at");
            long expires = env.getLong("expires_at");
            long lease = env.getLong("lease_until");
            // The defaults deny access when nothing is saved: an anchor of -1 fails the anchor
            // check, and a boot of -2 never equals a count that passed the current < 0 test.
            long anchor = prefs.getLong("anchor", -1);
            long now = SystemClock.elapsedRealtime();
            int boot = prefs.getInt("boot", -2);
        int current = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
            if (!"active".equals(status) || current < 0) return false;
            // 设备开机后，原来的单调锚点不再可信；必须重新联网获取新的时间信封。
            if (boot != current) return false;
        // now < anchor rejects an anchor taken after the current clock reading. The lease must end
        // after issued_at, no later than expires_at, and at most 21600 seconds (six hours) after
        // issued_at.
        if (anchor < 0 || now < anchor || startedAt < 0 || issued < startedAt
                || authorizedFrom < 0 || expires < issued || lease <= issued
                || lease > expires || lease - issued > 360L * 60L) return false;
        long deltaSeconds = (now - anchor) / 1000L;
            // addExact throws ArithmeticException on overflow, which the catch turns into false.
            return deltaSeconds < lease - issued && Math.addExact(issued,
            deltaSeconds) >= authorizedFrom && Math.addExact(issued, deltaSeconds) < expires;
        } catch (Exception exception) {
            return false;
        }
    }

    public static String expiry(Context context) {
        try {
            JSONObject env = verifyEnvelope(context, preferences(context).getString("envelope", ""));
            // expires_at is in seconds, so it is scaled to milliseconds and formatted in the
            // device's default time zone. Any failure gives the "not activated" text.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                    .format(new Date(env.getLong("expires_at") * 1000L));
        } catch (Exception exception) {
            return "尚未激活";
        }
    }

    public static boolean feature(Context context, String name) {
        try {
            JSONObject details = details(context);
            // details and allowed both verify the same stored text, so the second pass returns the
            // cached body. A missing features object throws and yields false.
            return allowed(context) && details != null
                    && details.getJSONObject("features").optBoolean(name, false);
        } catch (Exception exception) {
            return false;
        }
    }

    public static JSONObject details(Context context) {
        try {
            return verifyEnvelope(context, preferences(context).getString("envelope", ""));
        } catch (Exception exception) {
            // An empty stored envelope fails to parse, so a device that never activated gets null.
            return null;
        }
    }

    public static JSONObject activate(Context context) throws PackageManager.NameNotFoundException, IOException,
            InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        if (!isSignatureValid(context)) {
            // SecurityException is unchecked, so it needs no entry in the throws list.
            throw new SecurityException("安装包签名或构建状态异常，请从星海官网下载原包");
        }
        // The anchor is read before the request is sent, so the time the request takes counts
        // against the lease.
        long anchor = SystemClock.elapsedRealtime();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        JSONObject body = new JSONObject()
                .put("app_id", appId(context))
                .put("device_hash", deviceHash(context))
                .put("client_version", info.versionName);
        SharedPreferences prefs =
                context.getSharedPreferences("pellatra-trial-v1", Context.MODE_PRIVATE);
        String authorizationCode = prefs.getString("authorization_code", "");
        if (!authorizationCode.isEmpty()) body.put("authorization_code", authorizationCode);
        String inviteCode = prefs.getString("invite_code", "");
        if (!inviteCode.isEmpty()) body.put("invite_code", inviteCode);
        URL url = new URL(BASE + "/v1/trial/activate");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Redirects are not followed, so any 3xx status fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        String response;
        JSONObject result;
        try {
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.toString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != 200) {
                throw new java.io.IOException("验证未完成，请检查授权码或网络后重试（"
                        + connection.getResponseCode() + "）");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    // Reading stops with an IOException once more than 8192 bytes have been
                    // buffered.
                    if (output.size() > 8192) throw new java.io.IOException("响应异常");
                }
            }
            response = output.toString("UTF-8");
            // Verification runs before anything is written, so a rejected reply leaves the
            // previous envelope, anchor and codes untouched.
            result = verifyEnvelope(context, response);
            // commit writes synchronously and reports failure. The codes are removed only when the
            // new envelope, anchor and boot count are saved together.
            if (!prefs.edit().putString("envelope", response)
                    .putLong("anchor", anchor)
                    .putInt("boot", Settings.Global.getInt(context.getContentResolver(), "boot_count", -1))
                    .remove("invite_code").remove("authorization_code").commit()) {
                throw new java.io.IOException("无法保存验证状态");
            }
        } finally {
            // The connection is closed on every path, including write, status and verification
            // failures.
            connection.disconnect();
        }
        return result;
    }

    public static JSONObject verifyEnvelope(Context context, String envelope) throws PackageManager.NameNotFoundException,
            IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException,
            JSONException {
        // 变更检测是廉价的；完整签名校验只在信封真的变化时执行。
        if (envelope.equals(cachedEnvelopeText) && cachedEnvelope != null) return cachedEnvelope;
        // The envelope is JSON with Base64 "payload" and "signature". The signature covers the raw
        // payload bytes, which are then parsed as the body. The body must name this app and
        // device, keep lease_until ≤ expires_at ≥ started_at, carry one of two editions, and match
        // the installed versionName. Any mismatch throws before the cache is updated.
        JSONObject outer = new JSONObject(envelope);
        byte[] payload = Base64.decode(outer.getString("payload"), Base64.DEFAULT);
        byte[] signature = Base64.decode(outer.getString("signature"), Base64.DEFAULT);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        java.security.PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(
                Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new SecurityException("验证签名无效");
        JSONObject body = new JSONObject(new String(payload, "UTF-8"));
        if (!appId(context).equals(body.getString("app_id"))
                || !deviceHash(context).equals(body.getString("device_hash"))) {
            throw new SecurityException("凭据与设备不匹配");
        }
        if (body.getLong("lease_until") > body.getLong("expires_at")
                || body.getLong("expires_at") < body.getLong("started_at")
                || !("single_trial".equals(body.getString("edition"))
                || "single_standard".equals(body.getString("edition")))) {
            throw new SecurityException("授权时间或类型无效");
        }
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Any version change makes the stored envelope fail here until activate runs again.
        if (!info.versionName.equals(body.getString("client_version"))) {
            throw new SecurityException("请联网刷新当前版本授权");
        }
        cachedEnvelope = body;
        cachedEnvelopeText = envelope;
        return body;
    }

    /**
     * SHA-256 over the prefix, the package name and ANDROID_ID, giving 64 lowercase hex
     * characters. Because the package name is included, each trial app on the same device gets a
     * different hash. A missing ANDROID_ID throws IOException.
     */
    public static String deviceHash(Context context) throws IOException, NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) throw new java.io.IOException("设备标识不可用");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(("pellatra-trial-v1:"
                + context.getPackageName() + ":" + androidId).getBytes("UTF-8"));
        StringBuilder builder = new StringBuilder();
        // Masking with 255 avoids sign extension, e.g. byte -1 becomes 255 and prints as "ff".
        for (byte value : hash) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        return builder.toString();
    }

    /**
     * Maps each known trial package name to its server app id. Any other package, including
     * non-trial ones, throws IllegalArgumentException, which makes activate and verifyEnvelope
     * fail.
     */
    public static String appId(Context context) {
        String packageName = context.getPackageName();
        if (packageName.equals("cn.pellatra.rearsteering.trial")) return "trainer";
        if (packageName.equals("com.pellatra.level.trial")) return "level";
        if (packageName.equals("com.radarcat.review.trial")) return "radarcat";
        if (packageName.equals("com.pellatra.floatingcamera.trial")) return "floating-camera";
        if (packageName.equals("com.pellatra.timegarden.trial")) return "timegarden";
        if (packageName.equals("cn.pellatra.uppertooling.trial")) return "upper-tooling";
        if (packageName.equals("cn.pellatra.driverstation.trial")) return "driver-station";
        if (packageName.equals("cn.pellatra.transportobserver.trial")) return "escort-station";
        if (packageName.equals("cn.pellatra.teamcontrol.trial")) return "team-console";
        throw new IllegalArgumentException("未知试用应用");
    }

    public static boolean isSignatureValid(Context context) {
        if (cachedSignatureValid != null) return cachedSignatureValid;
        try {
            PackageManager manager = context.getPackageManager();
            // API 28 and later report signers through signingInfo, while older versions use the
            // signatures array.
            PackageInfo info = Build.VERSION.SDK_INT >= 28
                    ? manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                    : manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = Build.VERSION.SDK_INT >= 28
                    ? info.signingInfo.getApkContentsSigners() : info.signatures;
            // Exactly one signer is required; none or several returns false without caching.
            if (signatures == null || signatures.length != 1) return false;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder builder = new StringBuilder();
            for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
            // The build must also not be debuggable.
            cachedSignatureValid = builder.toString().equals(RELEASE_SHA256)
                    && (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
            return cachedSignatureValid;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("pellatra-trial-v1", Context.MODE_PRIVATE);
    }

    /** 由试用包名推出对应正式版主界面的 Intent。 */
    public static Intent mainIntent(Context context) {
        String packageName = context.getPackageName();
        if (packageName.endsWith(".trial")) {
            // 6 is the length of ".trial", e.g. "com.pellatra.level.trial" gives
            // "com.pellatra.level.MainActivity".
            packageName = packageName.substring(0, packageName.length() - 6);
        }
        // One package's main screen lives under a different package name, so the name is replaced
        // here.
        if (packageName.equals("com.radarcat.review")) packageName = "com.radarcat.app";
        // 这两个应用复用 driverstation 包下的主界面。
        if (packageName.equals("cn.pellatra.transportobserver")
                || packageName.equals("cn.pellatra.teamcontrol")) {
            packageName = "cn.pellatra.driverstation";
        }
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it, and CLEAR_TOP reuses an
        // existing MainActivity instance in the task.
        return new Intent().setClassName(context, packageName
                + ".MainActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

}
