/*
 * Runs one of two jobs picked by the action code, on whatever thread the caller uses. Action 0
 * copies a bundled PNG asset into the document Uri held in the payload, then posts a
 * SaveResultTask to the UI thread with 1 on success or 2 on any failure. Every other action treats
 * the context as a TrialActivity and the payload as a JSONObject result. It then either opens the
 * main screen, builds an activation page for an expired trial, or shows a retry message. That path
 * changes views, so it must run on the UI thread.
 */
package app.ui;

import android.app.Activity;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellatra.products.ProductGuideActivity;
import com.pellatra.trial.TrialActivity;
import com.pellatra.trial.TrialRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final Activity context;
    public final Object payload;
    public final int action;

    public BackgroundTask(Activity context, Object payload, int action) {
        this.action = action;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Only 0 selects the copy; any other value, not just one code, takes the trial path, and a
        // mismatched context or payload type fails with ClassCastException before any work.
        switch (action) {
            case 0:
                // Copies the bundled QR image to the document the user picked.
                Uri target = (Uri) payload;
                ProductGuideActivity host = (ProductGuideActivity) context;
                // The asset is opened before the target, so a missing asset reports failure
                // without creating output in the picked document.
                try (InputStream input = host.getAssets().open("aming-products/support-qr.png")) {
                    try (OutputStream output = host.getContentResolver().openOutputStream(target)) {
                        // openOutputStream can return null; throwing here sends that case to the
                        // same failure toast.
                        if (output == null) throw new IOException();
                        byte[] buffer = new byte[4096];
                        // Copies in 4096-byte chunks until read returns -1; a 10000-byte image
                        // takes writes of 4096, 4096 and 1808 bytes.
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    }
                    // A provider may report its write error only on close, so success waits for it.
                    host.runOnUiThread(new SaveResultTask(host, 1));
                } catch (Exception e) {
                    // Catches Exception, not just IOException, so runtime errors from the provider
                    // also end in the "not completed" toast rather than a crash on this thread.
                    host.runOnUiThread(new SaveResultTask(host, 2));
                }
                break;

            default:
                TrialActivity activity = (TrialActivity) context;
                JSONObject result = (JSONObject) payload;
                // A result arriving after the activity is finishing or destroyed is dropped
                // without touching its state or views.
                if (activity.isFinishing() || activity.isDestroyed()) break;
                // Cleared on every outcome below, so the activity is no longer marked as
                // submitting whichever branch runs.
                activity.submitting = false;
                // Access is decided by TrialRuntime against the activity, not by the payload, so
                // an allowed state wins over any status in the result.
                if (TrialRuntime.allowed(activity)) {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        activity.startActivity(TrialRuntime.mainIntent(activity));
                        activity.finish();
                    }
                } else if ("expired".equals(result.optString("status"))) {
                    // Builds the activation page only once.
                    if (!activity.errorShown) {
                        activity.errorShown = true;
                        LinearLayout root = activity.createRootLayout();
                        root.addView(activity.createMessageView("试用已结束", 25));
                        root.addView(activity.createMessageView("联系阿明获取授权码", 17));
                        String device = result.optString("device_code", "");
                        // The code must be exactly eight uppercase hex digits: "1A2B3C4D" is shown
                        // and copyable, while "1a2b3c4d" or a missing value (defaulted to "")
                        // shows the placeholder and disables the copy button.
                        boolean validDevice = device.matches("[A-F0-9]{8}");
                        TextView deviceText = activity.createMessageView("设备号：" + (validDevice ? device : "暂未获取"), 22);
                        deviceText.setTextIsSelectable(true);
                        root.addView(deviceText);
                        View copy = activity.createButton("复制设备号");
                        copy.setEnabled(validDevice);
                        root.addView(copy);
                        copy.setOnClickListener(new trial.ui.TrialClickListener(activity, device, 1));
                        // The input, status text and confirm button are stored on the activity so
                        // submitCode and later results can reach them.
                        activity.codeInput = new EditText(activity);
                        activity.codeInput.setHint("粘贴授权码");
                        activity.codeInput.setSingleLine(true);
                        activity.codeInput.setInputType(
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        root.addView(activity.codeInput);
                        activity.codeInput.setImeOptions(0x12000006);
                        activity.statusText = activity.createMessageView("", 15);
                        root.addView(activity.statusText);
                        activity.actionButton = activity.createButton("确认");
                        root.addView(activity.actionButton);
                        activity.actionButton.setOnClickListener(
                                new TrialClickListener(activity, 1));
                        activity.showPage(root);
                        // Focus goes to the root and the soft keyboard is kept hidden, so the code
                        // field does not open the keyboard on its own.
                        root.requestFocus();
                        activity.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                    // Runs on every expired result, including repeats after the page exists, so a
                    // retried submission gets its button back and its old status cleared.
                    if (activity.actionButton != null) activity.actionButton.setEnabled(true);
                    if (activity.statusText != null) activity.statusText.setText("");
                } else {
                    // Any other status, including a missing one, ends here.
                    activity.showError("暂时无法打开，请稍后重试");
                }
                break;
        }
    }
}
