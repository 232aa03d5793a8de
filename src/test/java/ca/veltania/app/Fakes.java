/*
 * Test-only implementations of the WebView's callback types, so tests can call WebViewClient and
 * WebChromeClient methods directly. request reports a main-frame request with a gesture and no
 * redirect; Permission records the answer it gets; fileInput describes a single-file input with
 * the given accept types and capture flag.
 */
package ca.veltania.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import java.util.Map;

/** Test fakes for the WebView's abstract callback types, which the WebView itself would supply. */
final class Fakes {
    private Fakes() {}

    /**
     * Headers are passed through as given, and callers pass null.
     */
    static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** A page's permission request that records its answer. */
    static final class Permission extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * granted stays null and denied stays false until the code under test answers.
         */
        String[] granted;
        boolean denied;

        Permission(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        /**
         * The array is stored as it was passed, so a test can compare it with what was asked for.
         */
        public void grant(String[] r) { granted = r; }
        public void deny() { denied = true; }
    }

    /** A file input's parameters. */
    static WebChromeClient.FileChooserParams fileInput(boolean capture, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // Uses accept[0], so a caller must give at least one accept type.
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept[0]); }
        };
    }
}
