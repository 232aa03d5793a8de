/*
 * Runs a foreground service that keeps an ongoing status notification posted, starts a background
 * worker thread, and turns each polled list of calls into one alert per newly seen call.
 * startWatchdog starts the service and arms a repeating alarm aimed at BootReceiver. onCreate
 * posts the notification, publishes the static instance, registers a default-network callback and
 * starts the worker. signalWorker wakes that worker through the shared lock, and onDestroy undoes
 * those steps. syncCalls carries activeCallIds from poll to poll, so a call is alerted once when
 * first seen and its alert is cancelled when it drops out.
 */
package ca.veltania.app;

import app.helpers.ViewFactory;
import app.helpers.BackgroundTask;
import app.helpers.NetworkRestoreCallback;
import app.helpers.ForegroundHelper;
import app.helpers.NotificationHelper;
import app.helpers.Notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Foreground service that keeps MooseHQ on duty: it holds the ongoing
 * "MooseHQ is on duty" notification, runs the "am-duty" worker thread and
 * turns polled call lists into call alerts.
 */
public class DutyService extends Service {
    /**
     * Volatile so the worker thread sees the true written by onDestroy without holding the lock.
     */
    public volatile boolean destroyed;
    public final Object lock = new Object();   // notified by signalWorker()
    /**
     * Thread named "am-duty", created and started in onCreate and interrupted in onDestroy.
     */
    public Thread worker;
    /**
     * Kept so onDestroy can unregister the same callback object that onCreate registered.
     */
    public NetworkRestoreCallback networkCallback;
    /**
     * Published in onCreate and cleared in onDestroy; while it is null, signalWorker does nothing.
     */
    public static volatile DutyService instance;

    /* Wakes the worker thread if it is waiting on the lock. */
    public static void signalWorker() {
        // Reads the volatile field once into a local, so an onDestroy that clears instance between
        // the null check and the notify cannot cause a NullPointerException.
        DutyService s = instance;
        if (s != null) {
            synchronized (s.lock) { s.lock.notifyAll(); }
        }
    }

    /**
     * Safe to call repeatedly: starting a running service only re-delivers onStartCommand, and the
     * alarm's PendingIntent always uses request code 7 and the same action with
     * FLAG_UPDATE_CURRENT, so each call replaces the one alarm instead of adding another.
     */
    public static void startWatchdog(Context ctx) {
        // With a non-empty token, start this service and arm a repeating
        // watchdog alarm that goes to BootReceiver.
        if (!ViewFactory.getToken(ctx).isEmpty()) {
            // A failed start is swallowed so that the watchdog alarm below is still armed.
            try {
                Intent si = new Intent(ctx, DutyService.class);
                // From API 26 a background start must go through the foreground-start path, which
                // requires the service to call startForeground soon after.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationHelper.startForeground(ctx, si);
                } else {
                    ctx.startService(si);
                }
            } catch (Exception ignored) {
            }
            // The first alarm fires one period after this call and then repeats about every 15
            // minutes, waking the device if needed.
            AlarmManager am = ctx.getSystemService(AlarmManager.class);
            if (am != null) {
                PendingIntent pi = PendingIntent.getBroadcast(ctx, 7,
                    new Intent(ctx, BootReceiver.class).setAction("ca.veltania.app.WATCHDOG"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Inexact repeating needs no exact-alarm permission.
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + WATCHDOG_PERIOD_MS, WATCHDOG_PERIOD_MS, pi);
            }
        }
    }

    /**
     * 15 × 60 × 1000 = 900000 ms.
     */
    private static final long WATCHDOG_PERIOD_MS = 15L * 60L * 1000L;   // 15 minutes

    // Last "status|detail" shown, so an update that changes nothing returns at once.
    public String lastStatus = "";

    /**
     * Builds the ongoing notification and makes the service foreground with it. An identical
     * status/detail pair is skipped, so repeated calls with the same text neither rebuild the
     * notification nor call startForeground again.
     */
    public final void updateNotification(String status, String detail) {
        // Example: status "On duty" with detail "X" gives the key "On duty|X". The title uses the
        // lowercased status, as in "… is on duty".
        String key = status + "|" + detail;
        if (key.equals(lastStatus)) return;
        lastStatus = key;
        // API 26+ needs a channel-bound builder from the helper. Older versions use minimum
        // priority, so the notification stays unobtrusive.
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26
            ? NotificationHelper.createOnDutyBuilder(this)
            : new Notification.Builder(this).setPriority(Notification.PRIORITY_MIN);
        Notification n = nb
            .setSmallIcon(R.drawable.ic_stat_moose)
            .setColor(0xFF3DFF9A)
            .setContentTitle("MooseHQ is " + status.toLowerCase())
            .setContentText(detail)
            .setOngoing(true)
            .setShowWhen(false)
            // Tapping the notification opens the app's home screen.
            .setContentIntent(Notifications.buildMainPendingIntent(this, "/#/home", null, 1))
            // Quick access to the alert settings.
            .addAction(Notifications.buildAction(this, "Alert settings",
                PendingIntent.getActivity(this, 2,
                    new Intent(this, SetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)))
            .build();
        // On API 34 and up, foreground start goes through ForegroundHelper. Older versions call
        // startForeground with notification id 1.
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundHelper.startForegroundWith(this, n);
        } else {
            startForeground(1, n);
        }
    }

    // ---- worker -----------------------------------------------------------

    // Call ids seen in the previous poll; a call is only alerted when it first
    // shows up, and its alert is cleared once it leaves the list.
    public HashSet<String> activeCallIds = new HashSet<>();

    /**
     * Diffs one polled call list against the previous one. New call ids that pass the recency and
     * dedupe checks get an alert. Ids no longer listed get their alert cancelled. A null list
     * counts as empty and cancels every alert.
     */
    public final void syncCalls(JSONArray calls, boolean onlyRecent) {
        // Every listed call id goes into next, including ones that get no alert. A call that is
        // already too old when first seen is therefore never alerted in a later poll either.
        HashSet<String> next = new HashSet<>();
        if (calls != null) {
            for (int i = 0; i < calls.length(); i++) {
                JSONObject c = calls.optJSONObject(i);
                if (c == null) continue;
                String cid = c.optString("id");
                // Entries without an id are ignored and are not tracked.
                if (cid.isEmpty()) continue;
                next.add(cid);
                if (activeCallIds.contains(cid)) continue;   // already alerted
                if (onlyRecent) {
                    // Only alert calls that started less than two minutes ago.
                    String startedAt = c.optString("started_at");
                    try {
                        // Only the first 19 characters are parsed, which drops fractional seconds
                        // and any zone suffix, and the text is always read as UTC. A missing or
                        // unparsable time skips the alert.
                        DateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date started = iso.parse(startedAt.length() > 19 ? startedAt.substring(0, 19) : startedAt);
                        // Calls 120000 ms (two minutes) old or older are skipped.
                        if (started == null || System.currentTimeMillis() - started.getTime() >= 120000L) continue;
                    } catch (Exception e) { continue; }
                }
                // Dedupe: skip a call that was already alerted.
                if (!Notifications.shouldAlert("call:" + cid)) continue;
                String name = c.optString("name", "");
                String rawNumber = c.optString("number", "");
                String number = "";
                if (rawNumber != null) {
                    // Keeps digits only. An 11-digit number with a leading 1 loses it. Ten digits
                    // are shown as (AAA) BBB-CCCC. Example: "+1 604-555-0100" becomes
                    // "16045550100", then "6045550100", then "(604) 555-0100". Any other length
                    // shows the raw text.
                    String d = rawNumber.replaceAll("\\D", "");
                    if (d.length() == 11 && d.startsWith("1")) d = d.substring(1);
                    if (d.length() == 10) number = "(" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6);
                    else number = rawNumber;
                }
                // The name falls back to the formatted number, then to the generic "a caller".
                if (name.isEmpty()) name = number.isEmpty() ? "a caller" : number;
                // Only the route value "ring-owner" counts as an owner call. Anything else,
                // including no route, is treated as an assistant call.
                boolean ringOwner = "ring-owner".equals(c.optString("route"));
                String title = ringOwner ? "Incoming call from " + name : name + " is calling";
                // A ring-owner call opens the Phone tab; an assistant call opens
                // the live view for that call.
                String body = ringOwner
                    ? "Open MooseHQ to answer. If you don't pick up, the assistant will."
                    : "The assistant is answering. Tap to listen live or take over.";
                // Uri.encode keeps an id containing "/" or "#" from breaking the hash route.
                String deepLink = ringOwner ? "/#/phone" : "/#/live/" + Uri.encode(cid);
                Notifications.showCallAlert(this, cid, title, body, deepLink, false);
            }
        }
        // Calls that left the list: clear their alert.
        for (String cid : activeCallIds) {
            if (next.contains(cid)) continue;
            // The notification id is the low nine bits of the id's hashCode plus 1000, so it lies
            // in 1000–1511. Two ids with the same low bits map to the same notification.
            int id = (cid == null ? 0 : cid.hashCode() & 0x1ff) + 1000;
            Notifications.cancelNotification(this, id);
        }
        // Replaced only after the cancel loop, which reads the previous set.
        activeCallIds = next;
    }

    // ---- lifecycle --------------------------------------------------------

    @Override
    public final void onCreate() {
        // Channels are created before the first notification uses them.
        super.onCreate();
        App.createNotificationChannels(this);
        // Post the foreground notification first.
        updateNotification("On duty", "We'll pop up when a call or text comes in.");
        // Set only after the notification is up, so an early signalWorker finds the service
        // already foreground.
        instance = this;
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null) {
            // Follow the default network so a restored connection can wake the worker.
            networkCallback = new NetworkRestoreCallback();
            try {
                // Failure to register is swallowed. The worker still starts, but it will not be
                // woken when the network comes back.
                cm.registerDefaultNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        // The worker is started last, after instance, the lock and the notification are all in
        // place.
        worker = new Thread(new BackgroundTask(this, 1), "am-duty");
        worker.start();
    }

    @Override
    public final void onDestroy() {
        // destroyed is set and instance cleared before the wake-up, so a thread woken by
        // signalWorker reads both as gone. Clearing instance also makes later signalWorker calls
        // no-ops.
        destroyed = true;
        instance = null;
        signalWorker();
        // interrupt also breaks the worker out of sleeps and blocking calls that notifyAll alone
        // would not end.
        if (worker != null) worker.interrupt();
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null && networkCallback != null) {
            try { cm.unregisterNetworkCallback(networkCallback); }
            catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    /**
     * Started-only service: binding is not supported.
     */
    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Every start re-asserts the foreground notification and wakes the worker.
        updateNotification("On duty", "We'll pop up when a call or text comes in.");
        // updateNotification skips unchanged text, so a repeated start whose text matches
        // lastStatus only wakes the worker.
        signalWorker();
        // If the process is killed, the system recreates the service with a null intent.
        return START_STICKY;
    }
}
