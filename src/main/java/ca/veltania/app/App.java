/*
 * Sets up the app's four notification channels on every process start, from Application.onCreate,
 * which runs before any of the app's activities, services or receivers. Channels do not exist
 * below API 26, so nothing happens there. Each channel object comes from NotificationHelper and is
 * configured fully before it is registered with the NotificationManager.
 */
package ca.veltania.app;

import app.helpers.NotificationHelper;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/** Application entry point; registers the notification channels. */
public class App extends Application {

    @Override
    /** Creates the notification channels on app startup. */
    public final void onCreate() {
        super.onCreate();
        createNotificationChannels(this);
    }

    /** Creates the live-call, text, update and on-duty notification channels. */
    public static void createNotificationChannels(ContextWrapper context) {
        if (Build.VERSION.SDK_INT < 26) return;

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Live calls use the default ringtone with ringtone usage; texts use the default
        // notification sound with instant-communication usage.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Uri smsSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationChannel live = NotificationHelper.liveCallsChannel();
        NotificationHelper.setLiveCallsDescription(live);
        live.setSound(soundUri, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        NotificationHelper.enableVibrationAlerts(live);
        // The values alternate wait and buzz times in ms: start at once, then three 700 ms buzzes
        // with 500 ms pauses between them, 3100 ms in total.
        live.setVibrationPattern(new long[]{0L, 700L, 500L, 700L, 500L, 700L});
        NotificationHelper.enableLights(live);
        NotificationHelper.setAccentLight(live);
        NotificationHelper.setLockscreenPublic(live);

        NotificationChannel texts = NotificationHelper.textsChannel();
        NotificationHelper.setTextsDescription(texts);
        texts.setSound(smsSoundUri, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        NotificationHelper.enableVibrationAlerts(texts);
        // Two 300 ms buzzes with a 200 ms gap between them, 800 ms in total.
        texts.setVibrationPattern(new long[]{0L, 300L, 200L, 300L});
        NotificationHelper.setLockscreenPublic(texts);

        NotificationChannel updates = NotificationHelper.updatesChannel();
        NotificationHelper.setUpdatesDescription(updates);

        NotificationChannel background = NotificationHelper.onDutyChannel();
        NotificationHelper.setBackgroundDescription(background);
        NotificationHelper.hideBadge(background);
        NotificationHelper.silence(background);

        // Registered last, after all settings are applied. Creating a channel whose id already
        // exists does not change its sound or vibration, so edits above take effect only where the
        // channel did not exist yet.
        nm.createNotificationChannel(live);
        nm.createNotificationChannel(texts);
        nm.createNotificationChannel(updates);
        nm.createNotificationChannel(background);
    }
}
