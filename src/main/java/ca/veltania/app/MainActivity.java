/*
 * Hosts the site in a single WebView, and shows an update dialog instead when no WebView can be
 * created. onCreate builds the views, settings, cookies, bridge and clients. It then either
 * restores saved state or loads the intent's start URL under a timed splash that hideSplash later
 * fades. A file input goes from the page's callback through openFileChooser, an optional
 * permission round trip in onRequestPermissionsResult, and back in onActivityResult. Each of those
 * paths hands filePathCallback a value and then clears it. onNewIntent reroutes an open page by
 * its hash when it can, instead of reloading.
 */
package ca.veltania.app;

import app.helpers.ViewFactory;
import app.helpers.WebBundle;
import app.helpers.ButtonClickListener;
import app.helpers.MainTask;
import app.helpers.WebViewDialogClick;
import app.helpers.ChromeInstallClick;
import app.helpers.FinishOnCancel;
import app.helpers.ServiceWorkerInterceptor;
import app.helpers.AppWebViewClient;
import app.helpers.AppChromeClient;
import app.helpers.HideAnimatorListener;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
 * WebView host for MooseHQ.
 *
 *  - Loads the site in a full-screen WebView behind an animated moose splash.
 *  - Hands microphone and camera permission results back to the page.
 *  - Runs the page's file chooser, with a camera option for image pickers.
 *  - Back button walks WebView history, then backgrounds the app (never finishes it).
 */
public class MainActivity extends Activity {
    /**
     * This and REQ_FILE are the requestCode values matched in onRequestPermissionsResult.
     * CHOOSER_RESULT is matched in onActivityResult.
     */
    public static final int REQ_MEDIA = 12;         // microphone permission request
    public static final int REQ_FILE = 13;          // permission request before a file chooser
    private static final int CHOOSER_RESULT = 11;

    public WebView webView;

    /**
     * Held while the microphone prompt is open; it is granted or denied, then cleared, when the
     * result arrives.
     */
    public PermissionRequest pendingPermissionRequest;
    /**
     * Each chooser outcome calls onReceiveValue once and then nulls this, so a stale callback is
     * never reused.
     */
    public ValueCallback<Uri[]> filePathCallback;                   // <input type="file"> from the web page
    public WebChromeClient.FileChooserParams pendingChooserParams;  // kept so we can (re)build the chooser after a runtime prompt
    public Uri cameraImageUri;                                      // camera capture target, if the chooser offers it

    public WebBundle updateBundle;   // active web bundle, packaged or downloaded, or null
    public FrameLayout splashOverlay;
    public ImageView splashImage;
    /**
     * Page-readiness flag; while the splash is timed, hideSplash fades only once this is true.
     */
    public boolean splashReady;
    public long splashStartTime;
    public AnimatorSet splashAnimator;
    // True when onCreate ran the timed moose splash. Only then does
    // hideSplash wait for MIN_SPLASH_MS.
    public boolean splashTimed;
    // Action asked for by the launching intent ("am_action"), e.g. "takeover".
    public String pendingAction;
    public static final int NONE = 0;
    /**
     * Main-looper handler for the delayed splash and bundle tasks posted in onCreate.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // --- URL routing -------------------------------------------------------
    // The one trusted site: https on the site's host or any of its subdomains.
    public static boolean isTrustedUrl(Uri uri) {
        // Only https is accepted. The host must equal the site's host exactly or end with a dot
        // plus that host, so a host that merely ends in the same letters without the dot is
        // rejected.
        if (uri == null || !"https".equals(uri.getScheme())) return false;
        String host = uri.getHost();
        if (host == null) return false;
        return host.equals("frontdesk.example") || host.endsWith(".frontdesk.example");
    }

    // Start URL for a launch Intent. Only a "/"-relative am_url path is
    // honored, on the site's own origin; anything else opens home.
    public static String urlFromIntent(Intent intent) {
        // Example: am_url "/#/phone" yields the site origin followed by "/#/phone". A null, empty
        // or non-"/" value gives the home URL. The origin prefix is fixed, so the extra can only
        // pick a path.
        String s = intent == null ? null : intent.getStringExtra("am_url");
        if (s != null && !s.isEmpty() && s.startsWith("/")) return "https://www.frontdesk.example" + s;
        return "https://www.frontdesk.example/";
    }

    // Build the camera-capture Intent for the file chooser. Registers cameraImageUri as the
    // capture target and grants it to every camera-app candidate so it can write the photo
    // back. Throws ActivityNotFoundException if the device has no camera at all, so the
    // caller can fall back to a plain picker.
    public final Intent createCameraIntent() {
        // A fresh timestamped file is created for each capture, so earlier photos are not
        // overwritten.
        File dir = CameraFileProvider.dir(this);
        File photo = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        try { if (!photo.exists()) photo.createNewFile(); } catch (IOException ignored) {}
        // Stored on the activity so onActivityResult can return it when the camera app sends back
        // no data.
        cameraImageUri = CameraFileProvider.uriFor(this, photo);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        List<ResolveInfo> caps = getPackageManager().queryIntentActivities(camera, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : caps) {
            // Read and write grants go to every matching camera package, because the intent flags
            // alone may not reach the app chosen through a chooser.
            grantUriPermission(ri.activityInfo.packageName, cameraImageUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // No camera app AND no camera hardware: there is no camera path.
        if (caps.isEmpty()
                && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Thrown only when nothing resolves the capture intent and neither camera feature is
            // present. Any other case returns the intent.
            throw new ActivityNotFoundException("No camera");
        }
        // Returned even if no app resolved it, as long as the device reports a camera.
        return camera;
    }

    /**
     * The logo shrinks to 82% mid-spin and returns to full size.
     */
    private static final float SCALE = 0.82f;           // squeeze of the splash logo while it spins
    private static final long MIN_SPLASH_MS = 1200;     // minimum time a timed splash stays up
    private static final long FADE_MS = 220;            // splash fade-out duration

    // Fades the splash overlay out, exactly once (guarded by the tag check):
    // when forced, when the splash is not timed, or when the page is ready and
    // MIN_SPLASH_MS has passed.
    public final void hideSplash(boolean force) {
        // The tag is set once a fade begins, so later calls do nothing and the fade listener runs
        // only once.
        if (splashOverlay.getVisibility() == View.VISIBLE && splashOverlay.getTag() == null) {
            // Example: ready at 800 ms gives elapsed 800 < 1200, so nothing happens. A call at
            // 1300 ms with splashReady fades it out.
            long elapsed = SystemClock.uptimeMillis() - splashStartTime;
            if (force || !splashTimed || (splashReady && elapsed >= MIN_SPLASH_MS)) {
                splashOverlay.setTag("ending");
                // Removes the tap-to-skip listener so a tap during the fade cannot start a second
                // hide.
                splashOverlay.setOnClickListener(null);
                splashOverlay.setClickable(false);
                splashOverlay.animate().alpha(0.0f).setDuration(FADE_MS).setListener(new HideAnimatorListener(this));
            }
        }
    }

    // True when the file chooser's accepted MIME types would surface the
    // camera app, i.e. any candidate accepts images (image/*, concrete image
    // type, the "image" shorthand, or a wildcard).
    public static boolean acceptsImages(WebChromeClient.FileChooserParams params) {
        // Examples: {"application/pdf"} gives false; {"image/png"} or {""} gives true; {".jpg"}
        // gives false, because extensions are not inspected.
        String[] types = params.getAcceptTypes();
        if (types == null || types.length == 0) return true;  // empty = wildcard
        for (String t : types) {
            if (t == null || t.isEmpty() || "*/*".equals(t) || t.startsWith("image/") || "image".equals(t)) return true;
        }
        return false;
    }

    // Opens the system file chooser for an <input type="file">. Uses the web page's own
    // accept types, and - only when the page accepts images - adds a camera option to
    // the chooser.
    public final boolean openFileChooser(WebChromeClient.FileChooserParams params) {
        // Returns true when an activity was started. On ActivityNotFoundException the page's
        // callback receives null, so the pending file input is released, and false is returned.
        try {
            // Capture mode skips the picker entirely. If no camera exists, the exception lands in
            // the catch below.
            if (params.isCaptureEnabled()) {
                // Page asked for capture: go straight to the camera.
                startActivityForResult(createCameraIntent(), CHOOSER_RESULT);
                return true;
            }
            // The page's accept types and title come from the platform-built intent. Multiple
            // selection is allowed only in MODE_OPEN_MULTIPLE.
            Intent pick = params.createIntent();
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            if (acceptsImages(params)) {
                Intent chooser = Intent.createChooser(pick, "Choose a file");
                // Camera as an extra chooser choice next to the system file picker; with no camera
                // at all the plain picker is offered alone.
                try { chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { createCameraIntent() }); }
                catch (ActivityNotFoundException noCamera) { cameraImageUri = null; }
                startActivityForResult(chooser, CHOOSER_RESULT);
            } else {
                startActivityForResult(Intent.createChooser(pick, "Choose a file"), CHOOSER_RESULT);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            cameraImageUri = null;
            return false;
        }
    }

    // Opens a store page for pkg: the Amazon Appstore on Amazon devices,
    // Google Play elsewhere, trying the app link before the web page.
    public final void openAppStore(String pkg) {
        // Each manufacturer gets two routes, the store app URI first and the web page second.
        boolean amazon = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
        String[] uris = amazon
            ? new String[] { "amzn://apps/android?p=" + pkg, "https://www.amazon.com/gp/mas/dl/android?p=" + pkg }
            : new String[] { "market://details?id=" + pkg,
                             "https://play.google.com/store/apps/details?id=" + pkg };
        boolean opened = false;
        for (String u : uris) {
            // The loop stops at the first route that starts an activity. Only when every route
            // throws does the toast appear.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); opened = true; break; }
            catch (Exception ignored) {}   // no handler for this route; try the next
        }
        if (!opened) {
            Toast.makeText(this, "Open your app store and update \"Android System WebView\".",
                Toast.LENGTH_LONG).show();
        }
        // Without a WebView there is nothing to go back to.
        if (webView == null) finish();
    }

    // Guide the user to update "Android System WebView". A blocking dialog
    // (no WebView at all) closes the app on cancel; the other offers
    // "Continue anyway".
    public final void showWebViewUpdateDialog(String message, boolean blocking) {
        // Any fault while building/showing the dialog is swallowed whole: it
        // must never crash the app.
        try {
            // Amazon devices get Amazon Appstore wording and no Chrome button.
            boolean amazon = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
            // Order matters: the long Google Play phrase is rewritten first, then the Chrome
            // mention is dropped, then any remaining "Google Play" is renamed. Running the last
            // replace first would stop the first from matching. A message without these phrases
            // passes through unchanged.
            String msg = amazon
                ? message.replace("in Google Play (or your app store)",
                        "in the Amazon Appstore (Settings > Apps & Notifications, or search "
                        + "\"Amazon WebView\")")
                    .replace(" and \"Google Chrome\"", "")
                    .replace("Google Play", "the Amazon Appstore")
                : message;
            // A blocking dialog cannot be dismissed with back or an outside tap, and its negative
            // button reads "Close".
            AlertDialog.Builder b = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Update Android System WebView")
                .setMessage(msg)
                .setCancelable(!blocking)
                .setPositiveButton("Update WebView", new WebViewDialogClick(this, amazon, 0))
                .setNegativeButton(blocking ? "Close" : "Continue anyway",
                    new WebViewDialogClick(this, blocking, 1));
            // The Chrome button is offered only on non-Amazon devices.
            if (!amazon)
                b.setNeutralButton("Update Chrome", new ChromeInstallClick(this));
            if (blocking)
                b.setOnCancelListener(new FinishOnCancel(this));
            b.show();
        } catch (Throwable ignored) {}
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving when no file input is pending, go to the
        // superclass.
        if (requestCode == CHOOSER_RESULT && filePathCallback != null) {
            // A picked file arrives as data/clipData; the camera URI is only
            // the result when nothing was picked.
            boolean selectedSomething = data != null
                && (data.getData() != null || data.getClipData() != null);
            Uri[] results;
            // Example: the camera returns RESULT_OK with null data, so the result is the capture
            // URI. A gallery pick carries data and goes through parseResult. Cancelling gives
            // RESULT_CANCELED and also goes through parseResult.
            if (resultCode == RESULT_OK && cameraImageUri != null && !selectedSomething) {
                results = new Uri[] { cameraImageUri };
            } else {
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }
            filePathCallback.onReceiveValue(results);
            // Both fields are cleared so that the next file input starts fresh.
            filePathCallback = null;
            cameraImageUri = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // At the root: background the app rather than finish it.
            moveTaskToBack(true);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to take effect on this window.
        setTheme(R.style.AM_Theme);
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF070B16);
        // Creating the WebView throws when "Android System WebView" is
        // missing or disabled; show the update dialog instead.
        try {
            webView = new WebView(this);
        } catch (Throwable t) {
            // A blank content view goes behind the blocking dialog, and webView stays null.
            // openAppStore and the lifecycle callbacks check for that.
            setContentView(new FrameLayout(this));   // no WebView in the tree
            showWebViewUpdateDialog("MooseHQ needs \"Android System WebView\", and it is missing "
                + "or turned off on this device. Turn it on in Settings > Apps, or install or update "
                + "it, then open MooseHQ again.", true);
            return;   // every later onCreate line touches the WebView
        }
        webView.setBackgroundColor(0xFF070B16);

        root.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Splash overlay: the moose logo centered on a plain background, above the WebView.
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_moose);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(0xFF070B16);
        // 192 dp in pixels. Example: density 2.0 gives 384 px per side.
        int side = (int)(getResources().getDisplayMetrics().density * 192);
        overlay.addView(logo, new FrameLayout.LayoutParams(side, side, Gravity.CENTER));
        splashOverlay = overlay;
        splashImage = logo;
        // Added after the WebView, so the overlay draws on top and covers the page until it fades.
        root.addView(overlay, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Https pages may not load http subresources. File URLs are blocked, while content URIs
        // stay readable.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setSupportMultipleWindows(false);
        // Identify the app as a suffix to the stock User-Agent.
        s.setUserAgentString(s.getUserAgentString() + " FrontDeskAndroid/2.4.2");
        // On a fresh start, warn when the WebView's Chrome major is below 76,
        // unless the user already acknowledged that same major.
        if (savedInstanceState == null) {
            String ua = s.getUserAgentString();
            // Null-safe and fully guarded: the check must never break startup.
            try {
                // Example: "Chrome/74.0…" gives 74, which is below 76. The dialog appears unless
                // "webview_ack" in prefs "am" is exactly 74. An acknowledgment stored for 73 does
                // not silence 74.
                Matcher vm = Pattern.compile("Chrome/(\\d+)").matcher(ua == null ? "" : ua);
                if (vm.find()) {
                    int chromeMajor = Integer.parseInt(vm.group(1));
                    if (chromeMajor < 76 && getApplicationContext().getSharedPreferences("am", MODE_PRIVATE)
                            .getInt("webview_ack", 0) != chromeMajor) {
                        showWebViewUpdateDialog("The web engine on this device (Android System WebView "
                            + chromeMajor + ") is too old for MooseHQ, so some screens may not load or work. "
                            + "Please update \"Android System WebView\" and \"Google Chrome\" in "
                            + "Google Play (or your app store), then reopen MooseHQ.", false);
                    }
                }
            } catch (Throwable engineCheckFailed) {
                // no warning from a broken check
            }
        }

        // Persist cookies across launches.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only.
        cm.setAcceptThirdPartyCookies(webView, true);

        // JavaScript bridge for the page.
        webView.addJavascriptInterface(new Bridge(this), "AMAndroid");

        // Active web bundle, packaged or downloaded, if any.
        updateBundle = WebBundle.loadBundle(this);
        // Remote debugging and the bundle log line are enabled only in debuggable builds.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
            Log.d("AMBundle", "bundle " + (updateBundle == null ? "none" : updateBundle.version + " fromUpdate=" + updateBundle.fromDisk));
        }

        // Intercept service worker requests; ignored where unsupported.
        try {
            ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerInterceptor(this));
        } catch (Throwable ignored) {}
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new AppChromeClient(this));
        // restoreState runs before deciding on the splash, because its result decides whether a
        // page URL already exists.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        // A saved bundle without a restored URL falls through to a fresh load with the splash.
        if (savedInstanceState != null && webView.getUrl() != null) {
            // Restored a live page: no splash.
            splashOverlay.setVisibility(View.GONE);
        } else {
            webView.loadUrl(urlFromIntent(getIntent()));
            splashStartTime = SystemClock.uptimeMillis();
            // Marks the splash as timed, so hideSplash waits at least MIN_SPLASH_MS unless forced.
            splashTimed = true;
            // Splash animation: two turns with a squeeze, then a small pop.
            splashImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Timing: spin and squeeze run 0–1000 ms, and the pop runs 1000–1200 ms, so the
            // animation ends together with MIN_SPLASH_MS.
            ObjectAnimator spin = ObjectAnimator.ofFloat(splashImage, View.ROTATION, 0.0f, 720.0f);
            spin.setDuration(1000L);
            spin.setInterpolator(new AccelerateDecelerateInterpolator());
            ObjectAnimator squeeze = ObjectAnimator.ofPropertyValuesHolder(splashImage,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, SCALE, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, SCALE, 1.0f));
            squeeze.setDuration(1000L);
            squeeze.setInterpolator(new AccelerateDecelerateInterpolator());
            ObjectAnimator pop = ObjectAnimator.ofPropertyValuesHolder(splashImage,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.09f, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.09f, 1.0f));
            pop.setDuration(200L);
            pop.setInterpolator(new DecelerateInterpolator());
            pop.setStartDelay(1000L);
            splashAnimator = new AnimatorSet();
            splashAnimator.playTogether(spin, squeeze, pop);
            splashAnimator.start();
            // Tapping the overlay is handled by ButtonClickListener with mode 2.
            splashOverlay.setOnClickListener(new ButtonClickListener(this, 2));
            // Delayed tasks at 1200 ms and 3000 ms after load start, posted on the main looper.
            mainHandler.postDelayed(new MainTask(this, 1), MIN_SPLASH_MS);
            mainHandler.postDelayed(new MainTask(this, 2), 3000L);
        }
        // Read on every launch, including restores, from the launching intent.
        pendingAction = getIntent().getStringExtra("am_action");
        if (!ViewFactory.getToken(this).isEmpty()) {
            DutyService.startWatchdog(this);
        }
        if (updateBundle != null) {
            // Runs 1500 ms after onCreate, and only when a bundle, packaged or downloaded, is active.
            mainHandler.postDelayed(new MainTask(this, 0), 1500L);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only am_url values that start with "/" are acted on. Anything else leaves the current
        // page as it is.
        String path = intent.getStringExtra("am_url");
        if (webView != null && path != null && path.startsWith("/")) {
            pendingAction = intent.getStringExtra("am_action");
            String current = webView.getUrl();
            String target = urlFromIntent(intent);
            // Already on the trusted site: route in-page by hash instead of reloading.
            if (current != null && isTrustedUrl(Uri.parse(current)) && path.startsWith("/#")) {
                webView.evaluateJavascript("location.hash=" + JSONObject.quote(path.substring(1)) + ";", null);
                if ("takeover".equals(pendingAction)) {
                    // Cleared so the takeover click is scripted only once. In the reload branch
                    // pendingAction stays set.
                    pendingAction = null;
                    // Poll for the live view's "Take over" button and click it once enabled.
                    webView.evaluateJavascript("(function(){var n=0;var t=setInterval(function(){n++;var b=document.querySelector('.amlive-go');if(b&&!b.disabled&&b.textContent.indexOf('Take over')>=0){clearInterval(t);b.click();}if(n>40)clearInterval(t);},300);})();",
                        null);
                    return;
                }
            } else {
                webView.loadUrl(target);
            }
        }
    }

    @Override
    public final void onPause() {
        // Writes cookies to storage before the app can be backgrounded or killed.
        // Without a WebView there is no cookie store to reach.
        if (webView != null) CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_MEDIA) {
            // With no pending request, a REQ_MEDIA result is ignored, because the REQ_FILE check
            // below cannot match.
            PermissionRequest request = pendingPermissionRequest;
            if (request != null) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Even if the page asked for more, only audio capture is granted.
                    request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                } else {
                    request.deny();
                    Toast.makeText(this, "MooseHQ needs the microphone to talk on calls from the app.",
                        Toast.LENGTH_LONG).show();
                }
                pendingPermissionRequest = null;
                return;
            }
        }
        if (requestCode == REQ_FILE) {
            WebChromeClient.FileChooserParams params = pendingChooserParams;
            // Cleared before use, so a repeated result cannot reopen a chooser for stale params.
            pendingChooserParams = null;
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (filePathCallback != null && params != null) {
                if (granted) {
                    // With the permission granted, the full chooser runs again, including the
                    // camera option for image inputs.
                    openFileChooser(params);
                    return;
                }
                if (params.isCaptureEnabled()) {
                    // Capture needs the camera; without it there is nothing to offer.
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                    cameraImageUri = null;
                    Toast.makeText(this, "MooseHQ needs the camera to take a photo.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Camera denied: offer the plain file picker without the camera option.
                try {
                    // Same picker as openFileChooser builds, minus the camera entry.
                    Intent pick = params.createIntent();
                    pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
                    startActivityForResult(Intent.createChooser(pick, "Choose a file"), CHOOSER_RESULT);
                    return;
                } catch (ActivityNotFoundException e) {
                    // No picker app: the page gets null, so its file input is released.
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                    return;
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            // Resumes the WebView's own processing; onPause here does not pause it, only flushes
            // cookies.
            webView.onResume();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves back/forward history, which onCreate restores and uses to skip the splash.
            webView.saveState(outState);
        }
    }
}
