/*
 * Answers each page permission request at once, or holds it while the user is asked. The held
 * request is shared with the activity through pendingPermission.
 */
package app.audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import cn.pellatra.uppertooling.MainActivity;

/**
 * Grants the bundled page's microphone capture. Without RECORD_AUDIO the request is held and the
 * user asked (request 73); any other origin or resource is denied.
 */
public final class PermissionChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public PermissionChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        // audioOnly starts true only for an app-asset origin and stays true only while every
        // resource is audio capture, so audio plus video, or any foreign origin, is denied.
        boolean audioOnly = MainActivity.isAppAsset(request.getOrigin());
        for (String resource : request.getResources()) {
            audioOnly &= PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource);
        }
        if (!audioOnly) {
            request.deny();
        } else if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            // Only audio capture is granted, not the request's full resource list.
            request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            // A request still held is denied so the page is not left waiting on it.
            if (activity.pendingPermission != null) activity.pendingPermission.deny();
            activity.pendingPermission = request;
            // The answer comes back to the activity under request 73, which then grants or denies
            // pendingPermission.
            activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 73);
        }
    }
}
