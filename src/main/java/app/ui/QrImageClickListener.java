/*
 * Opens, on each tap, a dialog showing the given bitmap scaled to fit, titled with the image
 * description. A new ImageView is built per click, so one bitmap can back several dialogs. The
 * return button has no listener and only dismisses.
 */
package app.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.pellatra.products.ProductGuideActivity;

public final class QrImageClickListener implements View.OnClickListener {
    public final ProductGuideActivity activity;
    public final Bitmap bitmap;
    public final String title;

    public QrImageClickListener(ProductGuideActivity activity, Bitmap bitmap, String title) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.title = title;
    }

    @Override
    public final void onClick(View view) {
        ImageView preview = new ImageView(activity);
        preview.setImageBitmap(bitmap);
        preview.setAdjustViewBounds(true);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(preview)
                .setPositiveButton("返回", null)
                .show();
    }
}
