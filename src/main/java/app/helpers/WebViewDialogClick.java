/*
 * Dialog button handler for a WebView prompt; what it does depends on mode and on the
 * amazonWebView flag. Mode 0 opens the store page for the WebView package that matches the flag.
 * Any other mode finishes the activity when the flag is set. When the flag is clear, it instead
 * saves the WebView's major version as acknowledged in the "am" preferences.
 */
package app.helpers;

import android.content.Context;
import android.content.DialogInterface;

import ca.veltania.app.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebViewDialogClick implements DialogInterface.OnClickListener {
        public final MainActivity activity;
        public final boolean amazonWebView;
        public final int mode;

        public WebViewDialogClick(MainActivity activity, boolean amazonWebView, int mode) {
                this.mode = mode;
                this.activity = activity;
                this.amazonWebView = amazonWebView;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
                switch (this.mode) {
                        case 0:
                                activity.openAppStore(amazonWebView ? "com.amazon.webview.chromium" : "com.google.android.webview");
                                break;
                        default:
                                if (amazonWebView) {
                                        activity.finish();
                                } else {
                                        try {
                                                // Takes the first run of digits after the prefix in
                                                // the pattern; for example, a user agent containing
                                                // that prefix followed by 120.0.1 saves 120 as
                                                // webview_ack. Nothing is saved when there is no
                                                // match. Any error, such as a null webView, is
                                                // swallowed.
                                                String ua = activity.webView.getSettings().getUserAgentString();
                                                Matcher m = Pattern.compile("Chrome/(\\d+)").matcher(ua);

                                                if (m.find()) {
                                                        activity.getApplicationContext().getSharedPreferences("am", Context.MODE_PRIVATE).edit().putInt("webview_ack", Integer.parseInt(m.group(1))).apply();
                                                }
                                        } catch (Throwable ignored) { }
                                }
                }
        }
}
