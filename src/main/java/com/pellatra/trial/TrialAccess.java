/*
 * Decides whether the current app may run its features under a trial licence. Packages whose name
 * does not end in ".trial" always get full access and the formal edition label. Trial packages
 * look up the matching TrialRuntime method by reflection and invoke it. Any exception during that
 * call counts as denial, or as the trial label in edition. Activities call ensure, which sends a
 * denied user to TrialActivity and finishes the caller.
 */
package com.pellatra.trial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

import org.json.JSONObject;

/** 非试用包直接放行；试用包通过反射调用 TrialRuntime 判断授权。 */
public final class TrialAccess {
    /**
     * True means the caller may continue. On false the caller is finished, or was already
     * finishing, in which case no second TrialActivity is launched.
     */
    public static boolean ensure(Activity activity) {
        if (allowed(activity)) return true;
        if (activity.isFinishing()) return false;
        Intent intent = new Intent().setClassName(activity, "com.pellatra.trial.TrialActivity");
        activity.startActivity(intent);
        activity.finish();
        return false;
    }

    public static boolean allowed(Context context) {
        if (!context.getPackageName().endsWith(".trial")) return true;
        try {
            Class<?> runtime = TrialRuntime.class;
            Method check = runtime.getMethod("allowed", Context.class);
            return (Boolean) check.invoke(null, context);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean feature(Context context, String name) {
        if (!context.getPackageName().endsWith(".trial")) return true;
        try {
            Class<?> runtime = TrialRuntime.class;
            Method check = runtime.getMethod("feature", Context.class, String.class);
            return (Boolean) check.invoke(null, context, name);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String edition(Context context) {
        if (!context.getPackageName().endsWith(".trial")) return "正式版";
        try {
            Class<?> runtime = TrialRuntime.class;
            Method details = runtime.getMethod("details", Context.class);
            Object value = details.invoke(null, context);
            // The formal label needs a verified envelope whose edition is "single_standard". Any
            // other edition, a null result, or a failed verification yields the trial label.
            return value instanceof JSONObject && "single_standard".equals(
                    ((JSONObject) value).optString("edition")) ? "正式版" : "测试版";
        } catch (Exception ignored) {
            return "测试版";
        }
    }
}
