/*
 * Checks the notification channels that App registers when it starts: their ids, importance,
 * sound, vibration, lights and badge.
 */
package ca.veltania.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startRegistersTheFourChannelsWithTheirSettings() {
        // The manifest names App, so Robolectric's application is App and its onCreate has run.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        NotificationChannel live = nm.getNotificationChannel("am_live_calls");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, live.getImportance());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, live.getAudioAttributes().getUsage());
        // A vibration pattern lists alternating off and on times in milliseconds, starting with
        // off: no wait, then three 700 ms buzzes with 500 ms gaps.
        assertArrayEquals(new long[]{0L, 700L, 500L, 700L, 500L, 700L}, live.getVibrationPattern());
        assertTrue(live.shouldShowLights());
        assertEquals(0xFF3DFF9A, live.getLightColor());

        NotificationChannel texts = nm.getNotificationChannel("am_texts");
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), texts.getSound());
        // The text channel buzzes twice for 300 ms with a 200 ms gap and uses the default
        // notification sound.
        assertArrayEquals(new long[]{0L, 300L, 200L, 300L}, texts.getVibrationPattern());

        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("am_updates").getImportance());

        NotificationChannel duty = nm.getNotificationChannel("am_on_duty");
        // The on-duty channel is minimum importance with no badge and no sound, so its
        // notification stays quiet.
        assertEquals(NotificationManager.IMPORTANCE_MIN, duty.getImportance());
        assertFalse(duty.canShowBadge());
        assertNull(duty.getSound());
    }
}
