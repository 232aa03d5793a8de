/*
 * Robolectric tests of MainActivity, the WebView screen showing SITE. launch starts the activity
 * with an am_url extra and runs it through setup; idle moves the paused main looper's clock on;
 * lastScript reads the JavaScript the WebView last evaluated. The tests cover the first load and
 * the splash's timing, the warning for an old WebView, the blocking dialog when no WebView
 * provider loads, back handling and restore, where links go, which page scripts run, and how new
 * intents route.
 */
package ca.veltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.util.TypedValue;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.helpers.ViewFactory;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Loaded urls are SITE followed by the am_url path without its leading slash: "/#/phone"
     * becomes SITE + "#/phone".
     */
    static final String SITE = "https://www.frontdesk.example/";

    static MainActivity launch(String amUrl) {
        // Keeps the delayed bundle check on this machine: nothing listens there.
        SharedPreferences prefs = ViewFactory.getPrefs(RuntimeEnvironment.getApplication());
        // site_url is set only when absent, so a value set earlier in the run is kept; port 9 on
        // the loopback address has nothing to answer.
        if (!prefs.contains("site_url")) prefs.edit().putString("site_url", "http://127.0.0.1:9").commit();
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("am_url", amUrl)).setup().get();
    }

    static void idle(long ms) {
        // Runs every main-looper task due within the given span of looper time, so delayed tasks
        // fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String lastScript(MainActivity a) {
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    /** A phone without "Android System WebView": the platform fails to load the provider. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        @Implementation
        @Override
        public void ensureProviderCreated() {
            // Thrown on every provider load, so building the WebView fails as it would on a phone
            // without one.
            throw new AndroidRuntimeException("Failed to load WebView provider: No WebView installed");
        }
    }

    /** CookieManager reaches the same missing provider. */
    @Implements(CookieManager.class)
    public static class MissingCookieManager {
        @Implementation
        protected static CookieManager getInstance() {
            throw new AndroidRuntimeException("Failed to load WebView provider: No WebView installed");
        }
    }

    @After
    public void resetUserAgent() {
        // The user-agent override is static, so it is cleared for the tests that follow.
        RoboWebSettings.setDefaultUserAgentOverride(null);
    }

    @Test
    public void launchLoadsTheAskedPageUnderTheSplashInTheAppTheme() {
        MainActivity a = launch("/#/phone");
        assertEquals(SITE + "#/phone", shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(R.drawable.splash_moose, shadowOf(a.splashImage.getDrawable()).getCreatedFromResId());
        TypedValue background = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(0xFF070B16, background.data);
        // The WebView's own user agent gets the app's tag and version "2.4.2" appended after a
        // space.
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" FrontDeskAndroid/2.4.2"));

        // Only a "/" path is honoured; anything else opens home.
        assertEquals(SITE, shadowOf(launch("https://elsewhere.example/x").webView).getLastLoadedUrl());
    }

    @Test
    public void splashFadesOnTheTimedTasksOrTheFinishedPageAndOnATapOnlyOnceReady() {
        // Frames wait for the test's clock, so the splash's own animation doesn't move time on.
        ShadowChoreographer.setPaused(true);
        MainActivity a = launch("/");
        // A tap before onPageFinished leaves the tag null, so it is ignored.
        a.splashOverlay.performClick();
        assertNull("a tap before the page is ready", a.splashOverlay.getTag());
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, SITE);
        assertNull("ready, but under the splash's minimum time", a.splashOverlay.getTag());
        // Once the page is ready, a tap ends the splash even though its minimum time hasn't
        // passed.
        a.splashOverlay.performClick();
        assertEquals("ending", a.splashOverlay.getTag());

        MainActivity b = launch("/");
        shadowOf(b.webView).getWebViewClient().onPageFinished(b.webView, SITE);
        // 1200 ms on a finished page is enough for the first timed task to start the fade.
        idle(1200);
        assertEquals("MainTask 1 fades a ready page", "ending", b.splashOverlay.getTag());

        MainActivity c = launch("/");
        // With no finished page the first task leaves the splash up; 1800 ms more, 3000 ms in all,
        // and the second ends it anyway.
        idle(1200);
        assertNull("MainTask 1 waits for the page", c.splashOverlay.getTag());
        idle(1800);
        assertEquals("MainTask 2 gives up waiting", "ending", c.splashOverlay.getTag());
        ShadowChoreographer.setPaused(false);
        // With frames running again, 500 ms lets the fade finish and hide the overlay.
        idle(500);
        assertEquals("the fade's end", View.GONE, c.splashOverlay.getVisibility());
    }

    @Test
    public void oldWebViewWarnsUntilAcknowledgedAndOffersTheStores() {
        // This user agent reports major version 74, old enough for the warning to show.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 9) Chrome/74.0.3729.136 Mobile");
        MainActivity a = launch("/");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The positive and neutral buttons each start a store page; idle(0) lets the posted start
        // run before it is read.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=com.google.android.webview", shadowOf(a).getNextStartedActivity().getDataString());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals("market://details?id=com.android.chrome", shadowOf(a).getNextStartedActivity().getDataString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        // The negative button acknowledges the warning by saving the major version read from the
        // user agent, 74, as webview_ack.
        assertEquals(74, ViewFactory.getPrefs(a).getInt("webview_ack", 0));

        ShadowAlertDialog.reset();
        // With webview_ack at 74 and the same user agent, no dialog is shown.
        launch("/");
        assertNull("acknowledged", ShadowAlertDialog.getLatestAlertDialog());

        // An Amazon device gets the Amazon routes and no Chrome button.
        ViewFactory.getPrefs(a).edit().remove("webview_ack").commit();
        ShadowBuild.setManufacturer("Amazon");
        MainActivity b = launch("/");
        d = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button is hidden with GONE rather than removed, so getButton still returns
        // it.
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("amzn://apps/android?p=com.amazon.webview.chromium", shadowOf(b).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(shadows = {MissingWebView.class, MissingCookieManager.class})
    public void withoutAWebViewTheBlockingDialogClosesTheAppQuietly() {
        // No am_url extra here, and the shadows make WebView creation fail.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity a = controller.get();
        // The activity keeps going without a WebView, leaving the field null.
        assertNull(a.webView);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The dialog can't be cancelled, so only its buttons close it.
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("Update WebView", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Update Chrome", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Close", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(a.isFinishing());
        // The rest of the lifecycle must still run to destroy with a null WebView.
        controller.pause().stop().destroy();
        assertTrue(a.isDestroyed());
    }

    @Test
    public void backWalksHistoryThenBackgroundsAndARestoreSkipsTheSplash() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity a = controller.get();
        shadowOf(a.webView).setCanGoBack(true);
        // With history to go back to, back moves the WebView back once.
        a.onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        shadowOf(a.webView).setCanGoBack(false);
        a.onBackPressed();
        // With no history left, back sends the task to the background and doesn't finish the
        // activity.
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());

        // With a history entry present, the recreated activity starts with its splash hidden.
        shadowOf(a.webView).pushEntryToHistory(SITE);
        controller.recreate();
        assertEquals(View.GONE, controller.get().splashOverlay.getVisibility());
    }

    @Test
    public void navigationKeepsTheSiteInsideAndRoutesTheRest() {
        MainActivity a = launch("/");
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // A different subdomain of the same site stays in the WebView: false leaves the load to
        // it.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, Fakes.request("GET", "https://app.frontdesk.example/x", null)));

        assertTrue(client.shouldOverrideUrlLoading(a.webView, Fakes.request("GET", "tel:+1 (555) 010-2030", null)));
        // The tel: number loses its spaces and punctuation, so "+1 (555) 010-2030" is copied as
        // "+15550102030", and the phone page loads.
        assertEquals("+15550102030", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(SITE + "#/phone", shadowOf(a.webView).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(a.webView, Fakes.request("GET", "sms:5550102030", null));
        // An sms: link opens the messages page, not another app.
        assertEquals(SITE + "#/messages", shadowOf(a.webView).getLastLoadedUrl());

        // Another host, plain http on the site's own host, and a mail link are all handed to
        // ACTION_VIEW with the url unchanged.
        for (String outside : new String[]{"https://notfrontdesk.example/", "http://www.frontdesk.example/", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(a.webView, Fakes.request("GET", outside, null)));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(a.webView, Fakes.request("GET", "intent://x#Intent;end", null)));
        // An intent: link is taken over, yet nothing is started.
        assertNull("other schemes are blocked", shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void pageScriptsRunOnTheSiteAndTheTakeoverOnce() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("am_url", "/#/live/c1").putExtra("am_action", "takeover")).setup().get();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // onPageStarted on the site runs a script that touches the service-worker registrations.
        client.onPageStarted(a.webView, SITE, null);
        assertTrue(lastScript(a).contains("getRegistrations"));
        // The first finished page runs the pending takeover.
        client.onPageFinished(a.webView, SITE);
        assertTrue(lastScript(a).contains(".amlive-go"));
        // A second finish runs the card script instead, so the takeover runs just once.
        client.onPageFinished(a.webView, SITE);
        assertTrue(lastScript(a).contains("am-native-card"));

        client.onPageFinished(a.webView, "https://elsewhere.example/");
        // A finish on another host runs no script, so the last one is still the card script.
        assertTrue("no scripts for other sites", lastScript(a).contains("am-native-card"));

        // A dead renderer: the WebView leaves the screen and the activity is rebuilt.
        assertTrue(client.onRenderProcessGone(a.webView, null));
        // The WebView is taken off the screen once its renderer is gone.
        assertNull(a.webView.getParent());
    }

    @Test
    public void newIntentRoutesByHashOnTheSiteOrLoadsThePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity a = controller.get();
        controller.newIntent(new Intent().putExtra("am_url", "/#/inbox"));
        // On the site a hash route is applied by assigning location.hash; the value is
        // JSON-quoted, so its slash is escaped as "\/".
        assertEquals("location.hash=\"#\\/inbox\";", lastScript(a));
        controller.newIntent(new Intent().putExtra("am_url", "/#/live/c2").putExtra("am_action", "takeover"));
        // A takeover through a new intent runs at once and clears pendingAction, and no new page
        // is loaded.
        assertTrue(lastScript(a).contains(".amlive-go"));
        assertNull(a.pendingAction);
        assertEquals(SITE, shadowOf(a.webView).getLastLoadedUrl());

        controller.newIntent(new Intent().putExtra("am_url", "/settings"));
        // A path without a hash can't be routed in the page, so SITE + "settings" is loaded
        // instead.
        assertEquals(SITE + "settings", shadowOf(a.webView).getLastLoadedUrl());
    }
}
