/*
 * Checks two receivers under Robolectric. ActionReceiver's DISMISS action must clear a
 * notification and close the alert opened for it. BootReceiver must start DutyService on boot, and
 * on a WATCHDOG tick only when the service is not already running. Broadcasts are delivered only
 * when the main looper is idled, so every send is followed by idle before the asserts.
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
import android.os.Looper;

import app.helpers.Notifications;
import app.helpers.ViewFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dismissActionCancelsTheNotificationAndClosesItsAlert() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(1500, new Notification.Builder(app, "am_live_calls").setSmallIcon(R.drawable.ic_stat_moose).build());
        // The alert intent carries the same nid, 1500, as the posted notification, so one DISMISS
        // can tie the two together.
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class,
                Notifications.buildAlertIntent(app, "call", "Gil", "", "/#/live/g", "g", 1500)).setup().get();

        app.sendBroadcast(new Intent("ca.veltania.app.DISMISS").setClass(app, ActionReceiver.class).putExtra("nid", 1500));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(1500));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void bootStartsDutyAndAWatchdogTickOnlyWhenNoneRuns() {
        // Saved before the boot broadcast, so DutyService has a token and an API address when it
        // starts.
        ViewFactory.saveToken(app, "tok");
        ViewFactory.getPrefs(app).edit().putString("api_url", "http://127.0.0.1:9").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the start record off the queue, so the later null check sees
        // only starts caused by the watchdog tick.
        assertEquals(DutyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Intent tick = new Intent("ca.veltania.app.WATCHDOG").setClass(app, BootReceiver.class);
        // create() leaves the service alive, which the watchdog must treat as already running.
        ServiceController<DutyService> running = Robolectric.buildService(DutyService.class).create();
        app.sendBroadcast(tick);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Once the service is destroyed, the same tick has to start it again.
        running.destroy();
        app.sendBroadcast(tick);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DutyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
