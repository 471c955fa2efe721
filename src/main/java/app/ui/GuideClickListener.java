/*
 * Handles clicks on the product guide page, with the action chosen at construction. Action 0 opens
 * a fixed web address in whatever app handles it. Any other value closes the guide activity.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.pellatra.products.ProductGuideActivity;

public final class GuideClickListener implements View.OnClickListener {
    public final int action;
    public final ProductGuideActivity activity;

    public GuideClickListener(ProductGuideActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/")));
                } catch (ActivityNotFoundException ignored) {
                    // With no app able to view the address, the user is asked to copy it into a
                    // browser instead.
                    Toast.makeText(activity, "请复制网址到浏览器打开", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                activity.finish();
                break;
        }
    }
}
