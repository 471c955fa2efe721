/*
 * Runs one of three guide save steps chosen by action. Action 0 asks the system to let the user
 * create a PNG document with a suggested name. The chosen Uri returns to the activity under
 * request code 88. Actions 1 and 2, posted by BackgroundTask after copying, show the saved or
 * not-completed toast.
 */
package app.ui;

import android.content.Intent;
import android.widget.Toast;

import com.pellatra.products.ProductGuideActivity;

public final class SaveResultTask implements Runnable {
    public final ProductGuideActivity activity;
    public final int action;

    public SaveResultTask(ProductGuideActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Lets the user choose where to save the support QR image.
                activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/png")
                        .putExtra(Intent.EXTRA_TITLE, "阿明自愿打赏收款码.png"), 88);
                break;
            case 1:
                Toast.makeText(activity, "已保存", Toast.LENGTH_SHORT).show();
                break;
            default:
                // Any action other than 0 or 1 counts as failure.
                Toast.makeText(activity, "保存未完成", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
