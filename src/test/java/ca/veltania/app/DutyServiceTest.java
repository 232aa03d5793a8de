/*
 * Runs DutyService against a StandInServer on the local machine, with the token "tok" saved and
 * api_url pointed at the server before each test. Tests feed events and live calls by posting JSON
 * to the server's /feed paths. Because the service's worker polls on its own thread, results are
 * read through await, which retries until a deadline. The tests cover the watchdog alarm, the
 * foreground notification's on-duty, reconnecting and signed-out titles, alerts for texts and
 * calls and their cancelling, sign-out on a wrong token, and backoff while the server is down.
 */
package ca.veltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.helpers.ViewFactory;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DutyServiceTest {
    Application app;
    NotificationManager nm;
    StandInServer server;
    ServiceController<DutyService> controller;

    @Before
    public void pointAtStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        // The port is read back with port() after start, so api_url always names the port the
        // server really has.
        server = StandInServer.start(0, "tok", null);
        ViewFactory.saveToken(app, "tok");
        ViewFactory.getPrefs(app).edit().putString("api_url", "http://127.0.0.1:" + server.port()).commit();
    }

    @After
    public void stop() {
        // Only tests that built the service have a controller to destroy.
        if (controller != null) controller.destroy();
        server.stop();
    }

    DutyService startService() {
        controller = Robolectric.buildService(DutyService.class).create();
        return controller.get();
    }

    /** Waits up to ten seconds for the condition; the worker runs on its own thread. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds from now; the condition is checked every 20 ms.
        long deadline = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out: " + what);
            Thread.sleep(20);
        }
    }

    void feed(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    static String title(Notification n) {
        // A null notification gives a null title, so await conditions can compare before anything
        // is posted.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    Notification posted(int id) {
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void startWatchdogStartsTheServiceWhichGoesOnDuty() throws Exception {
        DutyService.startWatchdog(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DutyService.class.getName(), started.getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 15 × 60 × 1000 = 900000 ms, a repeat every fifteen minutes.
        assertEquals(15L * 60L * 1000L, alarm.getIntervalMs());
        // The alarm's PendingIntent is read back to check it targets BootReceiver with the
        // watchdog action.
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("ca.veltania.app.WATCHDOG", tick.getAction());
        assertEquals(BootReceiver.class.getName(), tick.getComponent().getClassName());

        DutyService service = startService();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("MooseHQ is on duty", title(n));
        assertEquals("Alert settings", n.actions[0].title.toString());
        assertEquals(SetupActivity.class.getName(),
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        // The service registers a network callback with ConnectivityManager; the check is that
        // this is the same instance the service holds.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().contains(service.networkCallback));
        assertEquals("am-duty", service.worker.getName());
        assertTrue(service.worker.isAlive());
    }

    @Test
    public void pollTurnsFedEventsAndLiveCallsIntoAlerts() throws Exception {
        // This event is fed before the service starts, so it falls before the first poll's
        // baseline.
        feed("/feed/event", "{\"kind\":\"text\",\"title\":\"Old text\"}");
        startService();
        // The baseline saves the cursor and alerts nothing from before it.
        await("baseline", () -> ViewFactory.getPrefs(app).getLong("cursor", -1L) == 1L);
        // Ids are 2000 plus the hash masked by 511, its low nine bits, so they run from 2000 to
        // 2511; this is the id the old event's alert would take.
        assertNull(posted(2000 + ("Old text".hashCode() & 511)));

        feed("/feed/event", "{\"kind\":\"text\",\"title\":\"Dana\",\"body\":\"Are you open?\",\"url\":\"/#/messages/4\",\"tag\":\"dana\"}");
        // The same formula applied to the event's tag gives the id the test waits on.
        int textId = 2000 + ("dana".hashCode() & 511);
        await("text", () -> posted(textId) != null);
        Notification text = posted(textId);
        assertEquals("Dana", title(text));
        assertEquals(AlertActivity.class.getName(),
                shadowOf(text.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // The cursor moves from 1 to 2 once the second event has been handled.
        await("cursor", () -> ViewFactory.getPrefs(app).getLong("cursor", -1L) == 2L);

        feed("/feed/live", "[{\"id\":\"c7\",\"name\":\"Sam\",\"number\":\"6045550100\",\"route\":\"assistant\",\"started_at\":\"2026-01-01T00:00:00Z\"}]");
        // Call alerts take their id from the call id through NotificationsTest.callNid.
        int callId = NotificationsTest.callNid("c7");
        await("call alert", () -> posted(callId) != null);
        assertEquals("Sam is calling", title(posted(callId)));

        // The call leaves the list: its alert is cancelled.
        feed("/feed/live", "[]");
        await("call cancelled", () -> posted(callId) == null);
    }

    @Test
    public void wrongTokenIsClearedAndTheServiceSignsOut() throws Exception {
        ViewFactory.saveToken(app, "stale");
        DutyService service = startService();
        // With the stale token the service stops itself; await waits for that before reading the
        // cleared token.
        await("signed out", () -> shadowOf(service).isStoppedBySelf());
        assertEquals("", ViewFactory.getToken(app));
        assertEquals("MooseHQ is signed out", title(shadowOf(service).getLastForegroundNotification()));
    }

    @Test
    public void serverDownShowsReconnectingAndBacksOffUntilWoken() throws Exception {
        // The server is stopped before the service starts, so the very first poll fails.
        server.stop();
        DutyService service = startService();
        await("reconnecting", () -> "MooseHQ is reconnecting".equals(title(shadowOf(service).getLastForegroundNotification())));
        assertTrue(service.worker.isAlive());

        // The stand-in comes back; the worker waits out its backoff unless it is woken.
        server = StandInServer.start(0, "tok", null);
        ViewFactory.getPrefs(app).edit().putString("api_url", "http://127.0.0.1:" + server.port()).commit();
        // 300 ms with no change shows the worker is still waiting out its backoff rather than
        // noticing the server on its own.
        Thread.sleep(300);
        assertEquals("MooseHQ is reconnecting", title(shadowOf(service).getLastForegroundNotification()));
        // signalWorker cuts the backoff short, and the next poll puts the service back on duty.
        DutyService.signalWorker();
        await("back on duty", () -> "MooseHQ is on duty".equals(title(shadowOf(service).getLastForegroundNotification())));
    }
}
