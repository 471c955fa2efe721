/*
 * Runs the app the way a phone start would, outside the ordinary test run. It creates the
 * manifest's content providers, resolves the launcher or a deep-link activity, follows any screens
 * that finish after starting another, and prints the texts of the screen left in front. settle
 * joins the background activation thread, so its reply is on screen before anything is read. The
 * view helpers walk the decor view tree depth-first.
 */
package cn.pellatra.uppertooling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test (the plain test run leaves it out): runs the app in its host as a phone
 * does and prints the screen in front. mvn -q test -Dtest=PhoneStart [-Dlink=uppertooling://...]
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    @Test
    public void start() throws Exception {
        // The link property is empty unless given, which picks the launcher.
        Activity front = launch(System.getProperty("link", ""));
        System.out.println("in front: " + front.getClass().getName());
        for (String text : texts(front)) System.out.println("  " + text);
    }

    /** Starts the process and the launcher, or the link's activity, and returns the one in front. */
    @SuppressWarnings("unchecked")
    public static Activity launch(String link) throws Exception {
        startProcess();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Limiting the intent to this package keeps resolution to the app's own activities.
        intent.setPackage(app.getPackageName());
        // The matching manifest activity is named explicitly, so it can be built by class name.
        ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        Activity front = open(intent.setClassName(app, target.name));
        // A screen that finished and opened another in its place hands the front to it.
        Intent next;
        // Each finishing screen hands over to the intent it started; the loop stops at the first
        // screen that stays open or started nothing.
        while (front.isFinishing() && (next = shadowOf(front).getNextStartedActivity()) != null) {
            front = open(next);
        }
        return front;
    }

    /** Android creates the manifest's providers at process start; Robolectric leaves that out. */
    @SuppressWarnings("unchecked")
    public static void startProcess() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            // Each provider is created from its class name and registered under its authority, so
            // resolver calls reach it as they would on a device.
            Robolectric.setupContentProvider(
                    (Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the full start through resume; settle then lets posted work and the
        // activation thread finish.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the activation thread has ended and its reply is shown. */
    public static void settle() throws InterruptedException {
        // The first idle lets queued work run, including anything that starts the activation
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        Thread activation = thread("device-activation");
        // Waits at most 30 seconds; a thread still running after that leaves the screen to be read
        // anyway.
        if (activation != null) activation.join(30000);
        // The second idle runs whatever the thread posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The live thread of that name, or null once it has ended. */
    public static Thread thread(String name) {
        // getAllStackTraces lists only live threads, so a thread that has ended is not found.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) return thread;
        }
        return null;
    }

    /** The texts and buttons on a screen, in the order that it shows them. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            // Buttons extend TextView, so their labels appear here too.
            texts.add(view.getText().toString());
        }
        return texts;
    }

    public static TextView find(Activity activity, String text) {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            // Only a whole, exact match counts, and the first one in screen order wins.
            if (view.getText().toString().equals(text)) return view;
        }
        return null;
    }

    /** The views of a type under view, in the order that the screen shows them. */
    public static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
        // A parent is added before its children, and children in index order, so the list follows
        // a pre-order walk of the tree.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
        return out;
    }
}
