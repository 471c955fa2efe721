/*
 * Re-checks trial status once a minute by posting itself back onto the given Handler. When the
 * trial is not allowed, it stops every service the package declares and sends the current
 * activity, unless it is a TrialActivity, through TrialAccess.ensure. When the trial is allowed
 * and TrialRuntime.checked is false, it stops the services tied to features the licence lacks. It
 * then rebuilds the current time from the stored envelope and starts one background refresh when
 * the envelope is old or the lease is short.
 */
package trial.ui;

import app.audio.DeferredTask;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.SystemClock;

import com.pellatra.trial.TrialAccess;
import com.pellatra.trial.TrialActivity;
import com.pellatra.trial.TrialRuntime;

import org.json.JSONObject;

public final class TrialWatchdog implements Runnable {
    public final Application application;
    public final Handler handler;

    @Override
    public final void run() {
        Application application = this.application;
        if (!TrialRuntime.allowed(application)) {
            try {
                // Flag 4 is PackageManager.GET_SERVICES. Any failure here, including a package
                // that declares no services, is ignored so the activity check still runs.
                for (ServiceInfo service : application.getPackageManager().getPackageInfo(application.getPackageName(), 4).services) {
                    application.stopService(new Intent().setClassName(application, service.name));
                }
            } catch (Exception exception) {
            }
            Activity activity = (Activity) TrialRuntime.contextRef.get();
            // No action when no activity is held or it is the trial screen itself.
            if (!(activity == null || (activity instanceof TrialActivity))) {
                TrialAccess.ensure(activity);
            }
        } else if (!TrialRuntime.checked) {
            String product = TrialRuntime.appId(application);
            String serviceName = null;
            // serviceName holds a single service. For floating-camera only the camera check sets
            // it, and the pointer feature is handled by disabling the accessibility service
            // instead.
            if (product.equals("level") && !TrialRuntime.feature(application, "recording")) {
                serviceName = "com.pellatra.level.TripService";
            }
            if (product.equals("radarcat") && !TrialRuntime.feature(application, "notifications")) {
                serviceName = "com.radarcat.app.ui.cat.FloatingCatService";
            }
            if (product.equals("floating-camera")) {
                if (!TrialRuntime.feature(application, "camera")) {
                    serviceName = "com.pellatra.floatingcamera.FloatingCameraService";
                }
                if (!TrialRuntime.feature(application, "pointer")) {
                    try {
                        // Found by reflection through its static getInstance. If the class or
                        // method is absent, the exception is ignored.
                        Object service2 = Class.forName("com.pellatra.floatingcamera.DemoAccessibilityService").getMethod("getInstance", new Class[0]).invoke((Object) null, new Object[0]);
                        if (service2 instanceof AccessibilityService) {
                            ((AccessibilityService) service2).disableSelf();
                        }
                    } catch (Exception exception2) {
                    }
                }
            }
            if (serviceName != null) {
                application.stopService(new Intent().setClassName(application, serviceName));
            }
            try {
                JSONObject data = TrialRuntime.verifyEnvelope(application, application.getSharedPreferences("pellatra-trial-v1", 0).getString("envelope", ""));
                // The anchor is an elapsedRealtime value in ms, so the difference is divided to
                // seconds and added to issued_at. For example, issued_at 1000, anchor 50000 and
                // elapsed 410000 give now = 1000 + 360 = 1360.
                long now = data.getLong("issued_at") + ((SystemClock.elapsedRealtime() - application.getSharedPreferences("pellatra-trial-v1", 0).getLong("anchor", 0)) / 1000);
                // 签发已超过 5 分钟或租约剩余不足 15 分钟时，后台刷新一次
                if (now - data.getLong("issued_at") >= 300 || data.getLong("lease_until") - now < 900) {
                    // In that example 360 >= 300, so a refresh starts. checked is set before the
                    // thread starts, so later ticks skip this branch while it stays true.
                    TrialRuntime.checked = true;
                    new Thread(new DeferredTask(application, 1), "trial-refresh").start();
                }
            } catch (Exception exception3) {
            }
        }
        // Reschedules 60000 ms later after every run, whichever branch was taken.
        this.handler.postDelayed(this, 60000);
    }

    public TrialWatchdog(Application application, Handler handler) {
        this.application = application;
        this.handler = handler;
    }
}
