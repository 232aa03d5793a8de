/*
 * Thin static wrapper that passes the chosen device to AudioManager.setCommunicationDevice and
 * keeps that call in its own class.
 */
package app.helpers;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

// Requires API 31.
public abstract class AudioRouter {
        public static void setCommunicationDevice(AudioManager audioManager, AudioDeviceInfo device) {
                audioManager.setCommunicationDevice(device);
        }
}
