/*
 * Connects the WebView's permission and file-chooser callbacks to MainActivity. Permission
 * requests are queued to the UI thread as DeferredTask kind 0. File picks either open the chooser
 * at once or wait for the camera permission. The pending callback, camera URI and parameters are
 * kept on the activity for the permission result to use.
 */
package app.helpers;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ca.veltania.app.MainActivity;

public final class AppChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public AppChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Resolved on the UI thread
        activity.runOnUiThread(new DeferredTask(this, request, 0));
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Only one chooser callback is kept. An earlier one is answered with null, so that page is
        // not left waiting forever.
        if (activity.filePathCallback != null)
            activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = callback;
        activity.cameraImageUri = null;
        activity.pendingChooserParams = null;

        try {
            boolean wantsCamera = params.isCaptureEnabled() || MainActivity.acceptsImages(params);
            // Capture or image choosers need CAMERA first. The params are parked and true is
            // returned, so the callback must be completed when the permission result arrives.
            if (wantsCamera && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                activity.pendingChooserParams = params;
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, MainActivity.REQ_FILE);
                return true;
            }

            return activity.openFileChooser(params);
        } catch (ActivityNotFoundException e) {
            // If no activity can show the chooser, the callback gets null, the chooser state is
            // cleared, and false reports that no chooser was shown.
            activity.filePathCallback.onReceiveValue(null);
            activity.filePathCallback = null;
            activity.cameraImageUri = null;
            return false;
        }
    }
}
