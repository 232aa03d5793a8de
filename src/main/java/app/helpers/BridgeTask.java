/*
 * Runnable that carries a Bridge and a mode. Mode 0 opens SetupActivity from the bridge's activity
 * and mode 1 shows a test call alert. Any other mode puts the audio mode back to normal when no
 * call is active.
 */
package app.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import ca.veltania.app.Bridge;
import ca.veltania.app.SetupActivity;

public final class BridgeTask implements Runnable {
        public final Bridge bridge;
        public final int mode;

        public BridgeTask(Bridge bridge, int mode) {
                this.mode = mode;
                this.bridge = bridge;
        }

        @Override
        public final void run() {
                switch (this.mode) {
                        case 0:
                                Activity activity = bridge.activity;
                                activity.startActivity(new Intent(activity, SetupActivity.class));
                                break;
                        case 1:
                                // The current time gives each test a new call id instead of one
                                // fixed id.
                                String callId = "test" + System.currentTimeMillis();
                                Notifications.showCallAlert(bridge.activity, callId, "Test: RelayHQ is answering a call", "This is what a live call alert looks like.", "/#/live", true);
                                break;
                        default:
                                try {
                                        AudioManager audioManager = (AudioManager) bridge.activity.getSystemService(Context.AUDIO_SERVICE);

                                        // Resets only when the bridge reports no call and the mode
                                        // is MODE_IN_COMMUNICATION, so the audio mode of an active
                                        // call is left alone.
                                        // A null manager skips the reset, and any exception is
                                        // swallowed.
                                        if (!bridge.inCall && audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)
                                                audioManager.setMode(AudioManager.MODE_NORMAL);
                                } catch (Exception ignored) { }
                }
        }

}
