/*
 * Sends service worker requests through the activity's update bundle. If updateBundle is set, its
 * interceptRequest answers; otherwise null lets the WebView load the request normally.
 */
package app.helpers;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import ca.veltania.app.MainActivity;

public final class ServiceWorkerInterceptor extends ServiceWorkerClient {
        public final MainActivity activity;

        public ServiceWorkerInterceptor(MainActivity activity) {
                this.activity = activity;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                // The bundle is read on every request, so a bundle set later applies to requests
                // from then on.
                WebBundle bundle = this.activity.updateBundle;
                return bundle == null ? null : bundle.interceptRequest(request);
        }
}
