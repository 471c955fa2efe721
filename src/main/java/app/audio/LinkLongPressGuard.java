/*
 * Decides for each long press whether to swallow it, by asking the WebView what lay under the
 * touch.
 */
package app.audio;

import android.view.View;
import android.webkit.WebView;

import cn.pellatra.uppertooling.MainActivity;

/** Consumes a long press on a link, so the WebView offers no menu to open or copy it elsewhere. */
public final class LinkLongPressGuard implements View.OnLongClickListener {
    public final MainActivity activity;

    public LinkLongPressGuard(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        int type = ((WebView) view).getHitTestResult().getType();
        // True consumes the press on text links and image links; any other hit, such as
        // UNKNOWN_TYPE, returns false so the WebView's own handling still runs.
        return type == WebView.HitTestResult.SRC_ANCHOR_TYPE
                || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
    }
}
