/*
 * Wraps Android notification-channel and builder calls so callers can set up the app's four
 * channels and post to them. Each factory only builds a NotificationChannel object. The separate
 * setters configure it and must run before the channel is registered with NotificationManager,
 * because afterwards the system ignores most changes.
 */
package app.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ca.veltania.app.DutyService;

public abstract class NotificationHelper {

    public static NotificationChannel liveCallsChannel() {
        // IMPORTANCE_HIGH lets notifications pop up and sound; the channel id must match the one
        // passed to createBuilder.
        return new NotificationChannel("am_live_calls", "Live calls", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setLiveCallsDescription(NotificationChannel ch) {
        ch.setDescription("Pops up and rings when your AI receptionist is answering a call.");
    }

    public static NotificationChannel textsChannel() {
        return new NotificationChannel("am_texts", "Texts", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setTextsDescription(NotificationChannel ch) {
        ch.setDescription("Pops up when a customer texts your FrontDesk number.");
    }

    public static NotificationChannel updatesChannel() {
        return new NotificationChannel("am_updates", "Leads, bookings and missed calls",
                NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setUpdatesDescription(NotificationChannel ch) {
        ch.setDescription("New leads, bookings, messages your receptionist took, and missed calls.");
    }

    public static NotificationChannel onDutyChannel() {
        // Minimum importance keeps the on-duty notice silent and out of the status bar.
        return new NotificationChannel("am_on_duty", "On duty",
                NotificationManager.IMPORTANCE_MIN);
    }

    public static void setBackgroundDescription(NotificationChannel ch) {
        ch.setDescription("Quiet note that keeps FrontDesk ready in the background.");
    }

    public static void enableLights(NotificationChannel ch) {
        ch.enableLights(true);
    }

    public static void setAccentLight(NotificationChannel ch) {
        // An ARGB colour with a fully opaque alpha byte; it shows only on devices with a
        // notification light, and only after enableLights.
        ch.setLightColor(0xFF3DFF9A);
    }

    public static void enableVibrationAlerts(NotificationChannel ch) {
        ch.enableVibration(true);
    }

    public static void setLockscreenPublic(NotificationChannel ch) {
        // Public visibility shows the full notification content on the lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void hideBadge(NotificationChannel ch) {
        ch.setShowBadge(false);
    }

    public static Notification.Builder createOnDutyBuilder(DutyService service) {
        // Posts to the on-duty channel, which must already be registered for the notification to
        // appear.
        return new Notification.Builder(service, "am_on_duty");
    }

    public static void setTimeoutMillis(Notification.Builder builder, long millis) {
        // The system cancels the notification once this many milliseconds have passed.
        builder.setTimeoutAfter(millis);
    }

    public static void silence(NotificationChannel ch) {
        ch.setSound(null, null);
    }

    public static Notification.Builder createBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }

    public static void startForeground(Context ctx, Intent serviceIntent) {
        // The started service must call startForeground within the system's time limit, or the
        // system stops the app.
        ctx.startForegroundService(serviceIntent);
    }
}
