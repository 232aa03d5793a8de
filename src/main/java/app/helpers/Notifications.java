/*
 * Turns server events into Android notifications and, where enabled, into full-screen alert
 * screens. handleEvent dedupes each event through shouldAlert, then routes calls and rings to
 * showCallAlert and handles texts and other kinds inline. Each kind has its own notification id
 * range: calls use 1000 plus a hash, texts 2000 plus a hash, and other kinds a counter between
 * 3001 and 3900. That lets a later event cancel or replace the right notification. Every post goes
 * through postNotification, and every direct launch goes through launchIfAllowed.
 */
package app.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import ca.veltania.app.ActionReceiver;
import ca.veltania.app.AlertActivity;
import ca.veltania.app.MainActivity;
import ca.veltania.app.R;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class Notifications {
        // Keys of calls/events we've already alerted for in this process, with the time
        // they were seen so the map stays bounded.
        public static synchronized boolean shouldAlert(String key) {
                // Prunes entries more than six hours old on every call and then records the key. A
                // key repeated within that window returns false, so each call or event alerts only
                // once per process. The method is synchronized, so the prune, the check and the
                // put happen as one step.
                long now = System.currentTimeMillis();
                recentKeys.entrySet().removeIf(new ExpiredEntryFilter(now));

                if (recentKeys.containsKey(key))
                        return false;

                recentKeys.put(key, now);
                return true;
        }

        public static void handleEvent(Context context, JSONObject event) {
                // Missing fields fall back to defaults, so an event with no kind takes the default
                // branch.
                String kind = event.optString("kind", "info");
                String title = event.optString("title", "RelayHQ");
                String body = event.optString("body", "");
                String url = event.optString("url", "/#/inbox");
                String callId = event.optString("call_id", "");

                switch (kind) {
                        case "call":
                                // Dedupes on the call id when there is one, otherwise on the event
                                // id. For example, call_id "" with id 7 gives key "ev7" and dedupe
                                // key "call:ev7". The call and ring kinds share the "call:"
                                // prefix, so a call and a ring for the same call alert only once.
                                String key = callId.isEmpty() ? "ev" + event.optLong("id") : callId;

                                if (shouldAlert("call:" + key))
                                        showCallAlert(context, key, title, body, url, false);
                                break;
                        case "ring":
                                key = callId.isEmpty() ? "ev" + event.optLong("id") : callId;

                                if (shouldAlert("call:" + key))
                                        showCallAlert(context, key, title, body, url, false);
                                break;
                        case "text":
                                // Texts are deduped per event id under the "ev:" prefix.
                                if (shouldAlert("ev:" + event.optLong("id"))) {
                                        String tag = event.optString("tag", title);
                                        // The notification id is 2000 plus the low 9 bits of the
                                        // tag's hash, which keeps it in 2000 to 2511 even for a
                                        // negative hash. Texts with the same tag (the title by
                                        // default) replace each other. For example, a hash of 5000
                                        // gives 5000 & 511 = 392 and id 2392.
                                        int tagHash = tag == null ? 0 : tag.hashCode() & 511;
                                        int id = 2000 + tagHash;
                                        boolean pop = ViewFactory.getPrefs(context).getBoolean("pop_texts", true);

                                        // When texts do not pop and alert_other is false in the
                                        // "am" preferences, nothing is posted. The dedupe key has
                                        // still been recorded.
                                        if (!pop && !context.getApplicationContext().getSharedPreferences("am", Context.MODE_PRIVATE).getBoolean("alert_other", true))
                                                return;

                                        // Each PendingIntent gets its own request code: id for the
                                        // content intent and Dismiss, and 12000 plus tagHash for
                                        // Reply. Because extras do not make PendingIntents
                                        // distinct, reusing a code would overwrite the earlier
                                        // intent.
                                        Notification.Builder b = createBuilder(context, pop ? "am_texts" : "am_updates", pop, false).setSmallIcon(R.drawable.ic_stat_moose).setColor(0xFF2EE6D6).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setCategory("msg").setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(true).setContentIntent(buildMainPendingIntent(context, url, null, id)).addAction(buildAction(context, "Reply", buildMainPendingIntent(context, url, null, 12000 + tagHash))).addAction(buildAction(context, "Dismiss", PendingIntent.getBroadcast(context, id, (new Intent(context, ActionReceiver.class)).setAction("ca.veltania.app.DISMISS").putExtra("nid", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));

                                        if (pop) {
                                                Intent alert = buildAlertIntent(context, "text", title, body, url, "", id);
                                                // The full-screen intent uses request code 32000
                                                // plus tagHash, apart from the codes above.
                                                b.setFullScreenIntent(PendingIntent.getActivity(context, 32000 + tagHash, alert, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true);
                                        }

                                        postNotification(context, id, b.build());
                                        // Also tries to open the alert screen directly, subject to
                                        // launchIfAllowed's checks.
                                        if (pop)
                                                launchIfAllowed(context, buildAlertIntent(context, "text", title, body, url, "", id));
                                }
                                break;
                        case "test":
                                // Test events skip shouldAlert, so each one shows again even with
                                // a repeated id.
                                showCallAlert(context, "test" + event.optLong("id"), "Test: RelayHQ is answering a call", "This is what a live call alert looks like.", "/#/live", true);
                                break;
                        default:
                                // Other kinds post once per event id, and only if alert_other is
                                // on in ViewFactory.getPrefs. The key is recorded before the
                                // setting is checked, so turning the setting on later does not
                                // replay the event.
                                if (shouldAlert("ev:" + event.optLong("id"))) {
                                        if ("calldone".equals(kind) || "missed".equals(kind)) {
                                                // calldone and missed events clear that call's
                                                // alert whatever alert_other says, using the same
                                                // 1000 plus (hash & 511) id that showCallAlert gives
                                                // the call id. Nothing is cleared when call_id is
                                                // empty.
                                                String cid = event.optString("call_id", "");

                                                if (!cid.isEmpty())
                                                        cancelNotification(context, 1000 + (cid.hashCode() & 511));
                                        }

                                        if (!ViewFactory.getPrefs(context).getBoolean("alert_other", true))
                                                return;

                                        int id;
                                        // notifyId is shared by all callers, so it is advanced
                                        // under the class lock. Ids cycle through 3001 to 3900:
                                        // after 3900 the increment gives 3901, which is replaced
                                        // by 3001.
                                        synchronized (Notifications.class) {
                                                id = ++notifyId;

                                                if (id > 3900) {
                                                        id = 3001;
                                                        notifyId = 3001;
                                                }
                                        }

                                        Notification notification = createBuilder(context, "am_updates", true, false).setSmallIcon(R.drawable.ic_stat_moose).setColor(0xFFFF7A45).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setAutoCancel(true).setContentIntent(buildMainPendingIntent(context, url, null, id)).build();
                                        postNotification(context, id, notification);
                                }
                }
        }

        public static void showCallAlert(Context context, String callId, String title, String body, String url, boolean isTest) {
                // Uses the same hash scheme as texts but based at 1000, so call ids span 1000 to
                // 1511 and a null call id maps to 1000. The same call id always maps to the same
                // notification, so a repeat replaces it.
                int tagHash = callId == null ? 0 : callId.hashCode() & 511;
                int id = 1000 + tagHash;
                boolean pop = ViewFactory.getBooleanSetting(context, "pop_calls");
                // A url starting with /#/live gets the Listen and Take over buttons; any other url
                // gets a plain Open button.
                boolean isLiveUrl = url != null && (url.startsWith("/#/live/") || url.startsWith("/#/live"));

                Notification.Builder b = createBuilder(context, pop ? "am_live_calls" : "am_updates", pop, true).setSmallIcon(R.drawable.ic_stat_moose).setColor(0xFF3DFF9A).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setCategory("call").setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(true).setContentIntent(buildMainPendingIntent(context, url, null, id));

                // On API 26 and later the notification times out on its own: test alerts after 30
                // s and real ones after 90 s.
                if (Build.VERSION.SDK_INT >= 26)
                        NotificationHelper.setTimeoutMillis(b, isTest ? 30000L : 90000L);

                if (isLiveUrl) {
                        // Listen and Open share request code 11000 plus tagHash. Take over uses
                        // 21000 plus tagHash and carries the takeover action, and test alerts
                        // never get it.
                        b.addAction(buildAction(context, "Listen", buildMainPendingIntent(context, url, null, 11000 + tagHash)));

                        if (!isTest)
                                b.addAction(buildAction(context, "Take over", buildMainPendingIntent(context, url, "takeover", 21000 + tagHash)));
                } else {
                        b.addAction(buildAction(context, "Open", buildMainPendingIntent(context, url, null, 11000 + tagHash)));
                }

                // Dismiss sends a broadcast that carries this notification's id as nid.
                b.addAction(buildAction(context, "Dismiss", PendingIntent.getBroadcast(context, id, (new Intent(context, ActionReceiver.class)).setAction("ca.veltania.app.DISMISS").putExtra("nid", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));

                // When pop is on, the notification also gets a full-screen alert intent (request
                // code 31000 plus tagHash) and is made ongoing, so it can't be swiped away.
                if (pop) {
                        Intent alert = buildAlertIntent(context, isTest ? "test" : "call", title, body, url, callId, id);
                        b.setFullScreenIntent(PendingIntent.getActivity(context, 31000 + tagHash, alert, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true);
                        b.setOngoing(true);
                }

                Notification notification = b.build();

                // The insistent flag is set only on popping alerts, and after build, so it lands on
                // the built notification.
                if (pop)
                        notification.flags |= Notification.FLAG_INSISTENT;

                postNotification(context, id, notification);
                if (pop)
                        launchIfAllowed(context, buildAlertIntent(context, isTest ? "test" : "call", title, body, url, callId, id));
        }

        /**
         * Besides cancelling the notification, it closes the AlertActivity on screen if that
         * activity belongs to this id. finish is posted through BackgroundTask mode 0 with
         * runOnUiThread, so it runs on the activity's UI thread whichever thread calls this.
         */
        public static void cancelNotification(Context context, int id) {
                NotificationManager nm = context.getSystemService(NotificationManager.class);
                if (nm != null)
                        nm.cancel(id);

                AlertActivity activeAlert = AlertActivity.activeInstance.get();

                if (activeAlert != null && activeAlert.notificationId == id)
                        activeAlert.runOnUiThread(new BackgroundTask(activeAlert, 0));
        }

        /**
         * Starts the intent only when over_apps is on, overlay permission is granted and the
         * screen is interactive, or when the power manager is unavailable. Any exception from the
         * checks or the launch is swallowed, which leaves the notification as the only alert.
         */
        public static void launchIfAllowed(Context context, Intent intent) {
                try {
                        if (ViewFactory.getBooleanSetting(context, "over_apps") && Settings.canDrawOverlays(context)) {
                                PowerManager pm = context.getSystemService(PowerManager.class);

                                if (pm == null || pm.isInteractive())
                                        context.startActivity(intent);
                        }
                } catch (Exception ignored) { }
        }

        /**
         * On API 33 and later nothing is posted while notifications are disabled. A
         * SecurityException from notify is dropped, so callers never learn that posting failed.
         */
        public static void postNotification(Context context, int id, Notification notification) {
                NotificationManager nm = context.getSystemService(NotificationManager.class);

                if (nm == null || (Build.VERSION.SDK_INT >= 33 && !nm.areNotificationsEnabled()))
                        return;

                try {
                        nm.notify(id, notification);
                } catch (SecurityException ignored) { }
        }

        public static Intent buildAlertIntent(Context ctx, String kind, String title, String body, String url, String callId, int notifId) {
                // Packs the alert's fields as extras. nid carries the notification id, so the
                // alert screen can be tied back to its notification.
                return (new Intent(ctx, AlertActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION).putExtra("kind", kind).putExtra("title", title).putExtra("body", body).putExtra("url", url).putExtra("call_id", callId).putExtra("nid", notifId);
        }

        /**
         * Puts the url in am_url and an optional am_action. Callers pass different request codes
         * because intents that differ only in extras would otherwise share one PendingIntent.
         */
        public static PendingIntent buildMainPendingIntent(Context context, String url, String action, int requestCode) {
                Intent intent = (new Intent(context, MainActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("am_url", url);

                if (action != null)
                        intent.putExtra("am_action", action);

                return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        public static Notification.Builder createBuilder(Context context, String channelId, boolean includeSound, boolean isCall) {
                // On API 26 and later the builder comes from NotificationHelper for the channel,
                // and includeSound and isCall are ignored there. Below that, the settings are made
                // here.
                if (Build.VERSION.SDK_INT >= 26)
                        return NotificationHelper.createBuilder(context, channelId);

                Notification.Builder builder = new Notification.Builder(context);

                if (includeSound) {
                        builder.setPriority(Notification.PRIORITY_HIGH);
                        builder.setSound(RingtoneManager.getDefaultUri(isCall ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION));
                        // Calls vibrate with three 700 ms pulses separated by 500 ms gaps; other
                        // alerts use two 300 ms pulses.
                        builder.setVibrate(isCall ? new long[]{0L, 700L, 500L, 700L, 500L, 700L} : new long[]{0L, 300L, 200L, 300L});
                        builder.setLights(0xFF3DFF9A, 500, 1000);
                } else {
                        builder.setPriority(Notification.PRIORITY_DEFAULT);
                }

                return builder;
        }

        public static Notification.Action buildAction(Context context, String title, PendingIntent intent) {
                // An icon is created only below API 26; newer versions pass null.
                Icon icon = Build.VERSION.SDK_INT < 26 ? Icon.createWithResource(context, R.drawable.ic_stat_moose) : null;

                return (new Notification.Action.Builder(icon, title, intent)).build();
        }

        /**
         * Dedupe map for shouldAlert. It is only touched inside that synchronized method, so
         * access holds the class lock.
         */
        public static final HashMap<String, Long> recentKeys = new HashMap<>();
        /**
         * The last id handed out for other-kind notifications; it is read and written only under
         * the class lock.
         */
        public static int notifyId = 3000;
}
