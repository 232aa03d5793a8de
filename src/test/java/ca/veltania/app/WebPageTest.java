/*
 * Tests how the page's microphone requests and file inputs travel through the WebChromeClient and
 * MainActivity. A request from the site's origin leads to a runtime permission prompt: code 12 for
 * RECORD_AUDIO, code 13 for CAMERA. answer feeds the system's reply back through the
 * activity-result path. A file chooser's result returns through onActivityResult with request code
 * 11 and reaches the page's ValueCallback. WebViewResults supplies the parseResult that
 * Robolectric's WebView lacks.
 */
package ca.veltania.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The page's microphone and file input, through AppChromeClient and MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPageTest.WebViewResults.class)
public class WebPageTest {
    /** The WebView engine's side of FileChooserParams.parseResult, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class WebViewResults {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // The picked URI is returned only for RESULT_OK with data. A cancel, or a result with
            // no data or no URI, gives null.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    static final String[] AUDIO = {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
    static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    static final int DENIED = PackageManager.PERMISSION_DENIED;

    MainActivity a;
    WebChromeClient chrome;
    boolean answered;
    Uri[] files;
    /**
     * answered tells "called with null" apart from "not called yet"; files holds the last value
     * passed.
     */
    final ValueCallback<Uri[]> callback = value -> { answered = true; files = value; };

    @Before
    public void launch() {
        a = MainActivityTest.launch("/");
        chrome = shadowOf(a.webView).getWebChromeClient();
        // With a camera feature present, the image input can offer taking a photo.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** Answers the open permission prompt the way the system does. */
    void answer(int requestCode, String permission, int result) {
        // Builds the names and results arrays in the form the system returns for a permission
        // prompt.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The "@android:requestPermissions:" prefix is how Activity routes a result to
        // onRequestPermissionsResult rather than to onActivityResult.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    Fakes.Permission ask(String origin, String... resources) {
        Fakes.Permission p = new Fakes.Permission(origin, resources);
        chrome.onPermissionRequest(p);
        return p;
    }

    @Test
    public void microphoneIsGrantedToTheSiteAfterTheAppHasIt() {
        // A request from another origin is denied at once, and so is video on its own.
        assertTrue("untrusted origin", ask("https://elsewhere.example", AUDIO).denied);
        assertTrue("video alone", ask(MainActivityTest.SITE, PermissionRequest.RESOURCE_VIDEO_CAPTURE).denied);

        Fakes.Permission refused = ask(MainActivityTest.SITE, AUDIO);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The site's audio request opens the RECORD_AUDIO prompt with code 12, and the page's
        // request is settled by the user's answer.
        assertEquals(12, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        answer(12, Manifest.permission.RECORD_AUDIO, DENIED);
        assertTrue(refused.denied);

        Fakes.Permission allowed = ask(MainActivityTest.SITE, AUDIO);
        answer(12, Manifest.permission.RECORD_AUDIO, GRANTED);
        assertArrayEquals(AUDIO, allowed.granted);

        // Once the permission is held no prompt is shown, and a request for audio plus video is
        // granted audio only.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Fakes.Permission held = ask(MainActivityTest.SITE, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertArrayEquals("audio alone", AUDIO, held.granted);
    }

    @Test
    public void imageInputOffersTheCameraAndReturnsWhatWasTakenOrPicked() {
        // Returning true means the client keeps the callback, and a camera prompt with code 13 is
        // opened first.
        assertTrue(chrome.onShowFileChooser(a.webView, callback, Fakes.fileInput(false, "image/*")));
        assertEquals(13, shadowOf(a).getLastRequestedPermission().requestCode);
        answer(13, Manifest.permission.CAMERA, GRANTED);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The first initial intent is the camera capture, and its output URI comes from the app's
        // FileProvider.
        Uri capture = ((Intent) extra[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ca.veltania.app.fileprovider", capture.getAuthority());
        // A RESULT_OK with no data means the camera wrote to the capture URI, so that URI is
        // returned.
        a.onActivityResult(11, Activity.RESULT_OK, null);
        assertArrayEquals("the camera's capture", new Uri[]{capture}, files);

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Uri picked = Uri.parse("content://media/external/images/1");
        chrome.onShowFileChooser(a.webView, callback, Fakes.fileInput(false, "image/*"));
        a.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, files);

        answered = false;
        chrome.onShowFileChooser(a.webView, callback, Fakes.fileInput(false, "image/*"));
        // A cancel still answers the callback, with null, so the page's input is released.
        a.onActivityResult(11, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(files);
    }

    @Test
    public void deniedCameraFallsBackToThePlainPickerOrNothing() {
        chrome.onShowFileChooser(a.webView, callback, Fakes.fileInput(false, "image/*"));
        answer(13, Manifest.permission.CAMERA, DENIED);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // With the camera denied the chooser has no capture option, and the callback stays open
        // until the chooser returns.
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        assertFalse(answered);

        // A second input answers the pending callback first. With capture-only set and the camera
        // denied, there is nothing to offer, so the callback gets null.
        chrome.onShowFileChooser(a.webView, callback, Fakes.fileInput(true, "image/*"));
        assertTrue("the earlier input is released", answered);
        answered = false;
        answer(13, Manifest.permission.CAMERA, DENIED);
        assertTrue("capture-only gets nothing", answered);
        assertNull(files);
    }
}
