/*
 * Checks how Notifications.handleEvent turns server JSON events into posted Android notifications,
 * as recorded by Robolectric's notification manager shadow. Each test feeds events through handle
 * and then reads back by id through posted. Call and ring alerts are looked up under callNid, so
 * these tests depend on that formula matching the ids the handler uses. Switches written through
 * ViewFactory.getPrefs decide the channel, whether a full-screen intent is attached, and whether
 * anything is posted.
 */
package ca.veltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.helpers.Notifications;
import app.helpers.ViewFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Set fresh in setUp before each test, so notifications from one test do not leak into
     * another.
     */
    Application app;
    NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
    }

    /**
     * A malformed string fails here in the JSONObject constructor, before the handler is reached.
     */
    void handle(String json) throws Exception {
        Notifications.handleEvent(app, new JSONObject(json));
    }

    Notification posted(int id) {
        return shadowOf(nm).getNotification(id);
    }

    /**
     * Masking with 511 keeps the low nine bits, so the id stays within 1000 to 1511 even when
     * hashCode is negative. For example, a hash of -1 masks to 511, which gives 1511.
     */
    static int callNid(String callId) {
        return 1000 + (callId.hashCode() & 511);
    }

    @Test
    public void callAndRingAlertOncePerCallAndCalldoneCancelsIt() throws Exception {
        handle("{\"id\":1,\"kind\":\"call\",\"call_id\":\"k1\",\"title\":\"Ann is calling\",\"url\":\"/#/live/k1\"}");
        Notification call = posted(callNid("k1"));
        assertEquals("am_live_calls", call.getChannelId());
        assertNotNull(call.fullScreenIntent);
        // Cancelling first means the null check that follows proves the ring did not post again,
        // instead of finding the call's earlier alert.
        nm.cancel(callNid("k1"));
        // A ring for the same call is a repeat.
        handle("{\"id\":2,\"kind\":\"ring\",\"call_id\":\"k1\",\"title\":\"Ann\"}");
        assertNull(posted(callNid("k1")));

        // k2 has not been seen before, so its ring posts a new alert.
        handle("{\"id\":3,\"kind\":\"ring\",\"call_id\":\"k2\",\"title\":\"Bo\"}");
        assertNotNull(posted(callNid("k2")));
        handle("{\"id\":4,\"kind\":\"calldone\",\"call_id\":\"k2\",\"title\":\"Call ended\"}");
        assertNull(posted(callNid("k2")));
        // The calldone event itself is an update.
        assertEquals("am_updates", posted(Notifications.notifyId).getChannelId());

        // With other alerts off, a missed call still clears its call's alert and posts nothing.
        ViewFactory.getPrefs(app).edit().putBoolean("alert_other", false).commit();
        handle("{\"id\":40,\"kind\":\"call\",\"call_id\":\"k4\",\"title\":\"Di\"}");
        handle("{\"id\":41,\"kind\":\"missed\",\"call_id\":\"k4\",\"title\":\"Missed call\"}");
        assertNull(posted(callNid("k4")));
        // k1 was cancelled by hand, k2 by calldone, and k4 by missed, so the one notification left
        // is the calldone update.
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void popCallsOffPostsAnUpdateWithoutFullScreen() throws Exception {
        ViewFactory.getPrefs(app).edit().putBoolean("pop_calls", false).commit();
        handle("{\"id\":5,\"kind\":\"call\",\"call_id\":\"k3\",\"title\":\"Cy\"}");
        Notification call = posted(callNid("k3"));
        // With pop_calls off, the call goes to the updates channel and has no full-screen intent.
        assertEquals("am_updates", call.getChannelId());
        assertNull(call.fullScreenIntent);
    }

    @Test
    public void testEventsAlwaysShow() throws Exception {
        // A test event has no call_id, yet it is posted under the id a call named "test9" would
        // get.
        int nid = callNid("test9");
        handle("{\"id\":9,\"kind\":\"test\"}");
        assertEquals("Test: RelayHQ is answering a call", posted(nid).extras.getString(Notification.EXTRA_TITLE));
        nm.cancel(nid);
        // The same event id 9 arrives again and still posts, so test events are not dropped as
        // repeats the way the k1 ring was.
        handle("{\"id\":9,\"kind\":\"test\"}");
        assertNotNull(posted(nid));
    }

    @Test
    public void textsFollowTheirSwitchesAndOpenOverAppsWhenAllowed() throws Exception {
        ViewFactory.getPrefs(app).edit().putBoolean("pop_texts", false).putBoolean("alert_other", false).commit();
        handle("{\"id\":10,\"kind\":\"text\",\"title\":\"Quiet\"}");
        assertEquals(0, shadowOf(nm).size());

        ViewFactory.getPrefs(app).edit().putBoolean("pop_texts", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        handle("{\"id\":11,\"kind\":\"text\",\"title\":\"Eve\",\"body\":\"hi\"}");
        // Texts use 2000 plus the low nine bits of the title's hash, which gives the range 2000 to
        // 2511. They are keyed by title, not by call id.
        assertEquals("am_texts", posted(2000 + ("Eve".hashCode() & 511)).getChannelId());
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("text", alert.getStringExtra("kind"));
    }
}
