/*
 * Keeps the WebView on the bundled pages. shouldOverrideUrlLoading blocks navigation to any URL
 * that MainActivity.isAppAsset rejects, and shouldInterceptRequest answers app-asset requests by
 * streaming the matching file from the APK's assets with a MIME type guessed from its name.
 */
package app.audio;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.pellatra.uppertooling.MainActivity;

import java.io.IOException;
import java.net.URLConnection;

/** Serves the app-asset host from the bundled assets and keeps every other address out. */
public final class AssetWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AssetWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so only app-asset URLs load; the test shows that
        // the http form of the asset host is refused too.
        return !MainActivity.isAppAsset(request.getUrl());
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Null leaves any other request to the WebView's own loading.
        if (!MainActivity.isAppAsset(request.getUrl())) return null;
        // The path after the host is the asset path, e.g. /index.html gives index.html.
        String path = request.getUrl().getPath().substring(1);
        try {
            // guessContentTypeFromName works from the extension, so index.html is sent as
            // text/html.
            return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8",
                    activity.getAssets().open(path));
        } catch (IOException e) {
            // A missing asset, such as missing.js in the test, becomes a 404 with no body instead
            // of an exception.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }
}
