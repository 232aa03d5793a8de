/*
 * A Runnable that carries one of two jobs, chosen by kind. Kind 0 resolves a WebView microphone
 * permission request for an AppChromeClient. Any other kind refreshes the web bundle for a Context
 * and the current bundle version. target and argument are cast to the types the chosen branch
 * expects, so callers must pass matching objects.
 */
package app.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.PermissionRequest;

import ca.veltania.app.MainActivity;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DeferredTask(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                // Grant audio capture only to a trusted origin, and only once the
                // app holds RECORD_AUDIO; anything else is denied.
                AppChromeClient client = (AppChromeClient) target;
                PermissionRequest request = (PermissionRequest) argument;
                // The origin check comes first, so a page that isTrustedUrl rejects is denied even
                // if it asks only for audio.
                if (!MainActivity.isTrustedUrl(request.getOrigin())) {
                    request.deny();
                    return;
                }
                boolean wantsAudio = false;
                // Scans every requested resource. A request for video alone is denied; a request
                // for audio plus video is granted audio only.
                for (String resource : request.getResources())
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) wantsAudio = true;
                if (!wantsAudio) {
                    request.deny();
                    return;
                }
                MainActivity activity = client.activity;
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                else {
                    // Keep the page's request until the app's mic permission is answered
                    activity.pendingPermissionRequest = request;
                    // REQ_MEDIA is the request code this prompt's result will carry back to the
                    // activity, which answers the stored request then.
                    activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MainActivity.REQ_MEDIA);
                }
            }
            default -> {
                // Update the web bundle under the bundle lock; failures are only
                // logged in debuggable builds.
                Context context = (Context) target;
                String currentVersion = (String) argument;
                // Holding WebBundle.lock serializes this refresh with any other code that locks
                // the same object.
                synchronized (WebBundle.lock) {
                    try {
                        WebBundle.refreshBundle(context, currentVersion);
                    } catch (Throwable failure) {
                        // Catching Throwable means no failure escapes the runnable; it is logged
                        // only when the app is debuggable.
                        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                            Log.d("AMBundle", "update failed: " + failure);
                    }
                }
            }
        }
    }
}
