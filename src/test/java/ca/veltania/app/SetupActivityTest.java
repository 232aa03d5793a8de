/*
 * Walks SetupActivity's screen from start to finish in one test. It checks the welcome text and
 * the step list, saves a switch to preferences, opens the overlay settings page, and rereads that
 * step's state when the screen resumes. It then sends a test alert and closes the screen. Views
 * are found through the Views helpers by the text they show, and the step states are read from the
 * activity's stateViews array.
 */
package ca.veltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import app.helpers.ViewFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    @Test
    public void showsStepsSavesSwitchesOpensSettingsSendsATestAndCloses() {
        // With the "first" extra set, the screen's text is expected to open with the welcome line.
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class,
                new Intent().putExtra("first", true)).setup().get();
        View root = a.getWindow().getDecorView();
        String text = Views.allText(root);
        assertTrue(text, text.startsWith("Welcome!"));
        for (String step : new String[]{"Notifications", "Full-screen alerts", "Run in the background",
                "Display over other apps", "Microphone for calls", "Other app settings"})
            assertTrue(step, text.contains(step));
        // The overlay permission is not granted, so its step asks for a tap.
        assertEquals("Needs a tap", a.stateViews[3].getText().toString());

        Switch texts = Views.<Switch>withText(root, "Pop up for texts").get(0);
        assertTrue(texts.isChecked());
        texts.performClick();
        // The read defaults to true, so a false result proves that the click stored false.
        assertFalse(ViewFactory.getPrefs(a).getBoolean("pop_texts", true));

        // Step 3's button opens the overlay settings page for this package.
        Views.withText(root, "Set up").get(3).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        // The data URI names this app's package, so the settings page opens on this app's entry.
        assertEquals("package:ca.veltania.app", started.getDataString());

        // The state is read again when the user comes back from that page.
        ShadowSettings.setCanDrawOverlays(true);
        // onResume is called directly to stand for the user coming back from the settings page.
        a.onResume();
        assertEquals("Done", a.stateViews[3].getText().toString());

        Views.withText(root, "Send a test alert").get(0).performClick();
        // Runs the pending work so that the test alert is posted before the notification list is
        // read.
        MainActivityTest.idle(4000);
        Notification test = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Test: RelayHQ is answering a call", test.extras.getString(Notification.EXTRA_TITLE));

        Views.withText(root, "Close").get(0).performClick();
        assertTrue(a.isFinishing());
    }
}
