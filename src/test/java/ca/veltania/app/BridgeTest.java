/*
 * Drives the Bridge that MainActivity puts on its WebView as "AMAndroid", calling its methods as
 * page script would, on an activity launched at "/". The tests cover saving the token with
 * trimming and a length limit, starting and stopping DutyService, opening the setup screen once on
 * the first sign-in, the settings JSON and its ready flag, the delayed test alert, and call audio.
 * MainActivityTest.idle moves the main looper on so that posted work can run before it is checked.
 */
package ca.veltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;

import app.helpers.ViewFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JavaScript bridge, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    MainActivity a;
    Bridge bridge;

    @Before
    public void launch() {
        a = MainActivityTest.launch("/");
        // Takes the same object the page would reach, from the shadow's list of registered
        // interfaces.
        bridge = (Bridge) shadowOf(a.webView).getJavascriptInterface("AMAndroid");
    }

    String startedComponent() {
        Intent started = shadowOf(a).getNextStartedActivity();
        // Null means no activity was started, which lets a test assert that nothing opened.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void setTokenSavesItStartsDutyAndOpensSetupOnTheFirstSignIn() {
        // The spaces around the token are trimmed, so "  tok  " is saved as "tok".
        bridge.setToken("  tok  ");
        assertEquals("tok", ViewFactory.getToken(a));
        // idle(0) runs any main-looper work that is already due before the started service is
        // read.
        MainActivityTest.idle(0);
        assertEquals(DutyService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        Intent setup = shadowOf(a).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("first", false));

        // 513 characters is refused outright: the earlier token stays, and no shortened copy is
        // saved.
        bridge.setToken("x".repeat(513));
        assertEquals("too long: dropped", "tok", ViewFactory.getToken(a));

        // An empty token counts as signing out and stops DutyService.
        bridge.setToken("");
        MainActivityTest.idle(0);
        assertEquals(DutyService.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());

        bridge.setToken("tok2");
        MainActivityTest.idle(0);
        // A second sign-in after the first doesn't start SetupActivity again.
        assertNull("setup opens once", startedComponent());
    }

    @Test
    public void settingsReportTheSwitchesAndReadinessAndOnlyTheirKeysAreWritten() throws Exception {
        bridge.setSetting("pop_calls", false);
        bridge.setSetting("over_apps", false);
        // over_apps is a switch on the setup screen, yet the bridge doesn't store it.
        assertFalse(ViewFactory.getPrefs(a).contains("over_apps"));
        JSONObject s = new JSONObject(bridge.getSettings());
        assertFalse(s.getBoolean("pop_calls"));
        assertTrue(s.getBoolean("pop_texts"));
        assertTrue(s.getBoolean("alert_other"));
        // No token is saved in this test's setup, which matches on_duty reading false.
        assertFalse(s.getBoolean("on_duty"));
        assertFalse("no notification permission", s.getBoolean("ready"));

        // This grants setup steps 0 and 2, notifications and battery optimization.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        // API 34 and up also need full-screen alerts, which this host doesn't grant.
        assertFalse("no full-screen alerts", new JSONObject(bridge.getSettings()).getBoolean("ready"));
    }

    @Test
    public void testAlertComesFourSecondsLaterAndSetupOpens() {
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        bridge.testAlert();
        // Nothing is posted at 3900 ms; the notification appears once 4000 ms have passed.
        MainActivityTest.idle(3900);
        assertEquals(0, shadowOf(nm).size());
        MainActivityTest.idle(100);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Test: RelayHQ is answering a call", n.extras.getString(Notification.EXTRA_TITLE));

        // Clears what testAlert started, so the next read is only what openAlertSetup opens.
        shadowOf(a).clearNextStartedActivities();
        bridge.openAlertSetup();
        MainActivityTest.idle(0);
        assertEquals(SetupActivity.class.getName(), startedComponent());
        assertEquals("2.4.2", bridge.version());
        assertEquals("apk", bridge.bundleVersion());
    }

    @Test
    public void callAudioRoutesToTheSpeakerWithoutAnEarpieceAndReleasesAfter() {
        AudioManager am = a.getSystemService(AudioManager.class);
        bridge.callAudio(true);
        assertTrue(bridge.inCall);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(bridge.isSpeakerOn());

        bridge.callAudio(false);
        assertFalse(bridge.inCall);
        // The mode goes back to normal only after 1500 ms of looper time, so the audio release is
        // delayed.
        MainActivityTest.idle(1500);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }
}
