/*
 * Static helpers that build the product guide page. dp converts density-independent sizes to
 * pixels for every size used here. loadImage decodes an image from the guide assets and appends it
 * with QR or regular layout. addTextView appends a styled text line and returns it.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellatra.products.ProductGuideActivity;

import java.io.IOException;
import java.io.InputStream;

public abstract class GuideViews {
    public static int dp(ProductGuideActivity activity, int value) {
        // Rounds value times screen density; 8 dp at density 2.75 gives 22 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    // Loads an image from the guide assets and appends it; missing or undecodable images are skipped.
    public static void loadImage(
            ProductGuideActivity activity,
            LinearLayout root,
            String fileName,
            String description,
            boolean visibleQrCode) {
        try (InputStream input = activity.getAssets().open("aming-products/" + fileName)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Regular images are decoded at half width and height, a quarter of the pixels, while
            // QR images keep full resolution.
            options.inSampleSize = visibleQrCode ? 1 : 2;
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            // decodeStream returns null for data it cannot decode; nothing is added then.
            if (bitmap == null) return;
            ImageView view = new ImageView(activity);
            view.setImageBitmap(bitmap);
            view.setContentDescription(description);
            view.setAdjustViewBounds(true);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setMaxHeight(dp(activity, visibleQrCode ? 260 : 300));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    visibleQrCode ? dp(activity, 260) : LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = dp(activity, 8);
            params.bottomMargin = dp(activity, 8);
            if (visibleQrCode) {
                // QR images sit on opaque white with 8 dp of padding on every side.
                view.setBackgroundColor(0xFFFFFFFF);
                view.setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8));
            }
            root.addView(view, params);
            if (!visibleQrCode) {
                // Only regular images open a larger preview on tap, and that preview reuses this
                // half-resolution bitmap.
                view.setOnClickListener(new QrImageClickListener(activity, bitmap, description));
            }
        } catch (IOException ignored) {
        }
    }

    public static TextView addTextView(
            ProductGuideActivity activity,
            LinearLayout root,
            String text,
            int sp,
            int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Adds 3 dp between lines on top of the normal line height.
        view.setLineSpacing(dp(activity, 3), 1.0f);
        view.setPadding(0, dp(activity, 6), 0, dp(activity, 6));
        root.addView(view);
        return view;
    }
}
