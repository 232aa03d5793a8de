/*
 * Robolectric tests that start AlertActivity with intents from Notifications.buildAlertIntent and
 * check what it shows and does. show builds an alert from a kind, a url and a notification id,
 * always with call id "c1", and runs the activity through setup. The tests cover which buttons
 * each kind shows, that take-over starts MainActivity with the call's url and a takeover action,
 * and that a new intent redraws the screen and moves the notification id that a later dismiss
 * cancels.
 */
package ca.veltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import app.helpers.Notifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    ActivityController<AlertActivity> show(String kind, String url, int nid) {
        return Robolectric.buildActivity(AlertActivity.class,
                Notifications.buildAlertIntent(app, kind, "Title " + kind, "Body", url, "c1", nid)).setup();
    }

    static String buttons(AlertActivity a) {
        String text = Views.allText(a.getWindow().getDecorView());
        // The 5 skips the five characters of "Body\n", so only the button labels after the alert's
        // body are compared, each ending in a newline.
        return text.substring(text.indexOf("Body\n") + 5);
    }

    @Test
    public void eachKindRendersItsButtons() {
        // Each kind gets its own id range in these calls: texts in the 2000s, calls and the test
        // alert in the 1000s, others in the 3000s.
        assertEquals("Reply\nDismiss\n", buttons(show("text", "/#/messages", 2001).get()));
        assertEquals("Take over\nListen\nDismiss\n", buttons(show("call", "/#/live/c1", 1001).get()));
        assertEquals("Looks good\n", buttons(show("test", "/#/live", 1002).get()));
        assertEquals("Open MooseHQ\nDismiss\n", buttons(show("other", "/#/inbox", 3001).get()));
    }

    @Test
    public void takeOverOpensTheLiveCallInMainActivity() {
        AlertActivity a = show("call", "/#/live/c1", 1001).get();
        Views.withText(a.getWindow().getDecorView(), "Take over").get(0).performClick();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/#/live/c1", main.getStringExtra("am_url"));
        assertEquals("takeover", main.getStringExtra("am_action"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void dismissCancelsItsNotificationAndANewIntentRerenders() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is posted first under 2002 so that the dismiss below can be seen to
        // cancel it.
        nm.notify(2002, new Notification.Builder(app, "am_texts").setSmallIcon(R.drawable.ic_stat_moose).build());
        ActivityController<AlertActivity> controller = show("call", "/#/inbox", 1003);
        // The call alert gets a text alert's intent; the asserts check that both the title and
        // notificationId follow the new intent and not the first one.
        controller.newIntent(Notifications.buildAlertIntent(app, "text", "Fay", "Body", "/#/messages", "", 2002));
        AlertActivity a = controller.get();
        View root = a.getWindow().getDecorView();
        assertEquals(1, Views.withText(root, "Fay").size());
        assertEquals(2002, a.notificationId);

        Views.withText(root, "Dismiss").get(0).performClick();
        assertNull(shadowOf(nm).getNotification(2002));
        assertTrue(a.isFinishing());
    }
}
