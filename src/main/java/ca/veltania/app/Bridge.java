/*
 * Exposes call audio routing, alert settings, the session token and a few actions to page script
 * through its @JavascriptInterface methods. Those calls arrive off the UI thread, so work that
 * needs it is posted to the main-looper handler as BridgeTask, SpeakerToggle or DutyToggle
 * runnables. Audio flows from callAudio to setSpeaker, then to applyAudioRoute, which is
 * re-applied later, and isSpeakerOn reads the result back. inCall and speakerOn are the only state
 * the instance keeps, and both are reset when a call ends.
 */
package ca.veltania.app;

import app.helpers.AudioRouter;
import app.helpers.BridgeTask;
import app.helpers.DutyToggle;
import app.helpers.SpeakerToggle;
import app.helpers.ViewFactory;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/** JavaScript interface exposed to the web console. */
public class Bridge {

    /** Owning activity used for context, routing, and WebView callbacks. */
    public final MainActivity activity;

    /** Main-thread handler for delayed work. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** True while a call is active. */
    public boolean inCall = false;

    /** Last requested speaker state. */
    public boolean speakerOn = false;

    /** Binds this bridge to its activity. */
    public Bridge(MainActivity a) {
        activity = a;
    }

    /** Reports whether call audio is routed to the speaker. */
    @JavascriptInterface
    public boolean isSpeakerOn() {
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // On API 31 and later the route is read from the communication device; when none
                // is selected, it counts as speaker only on devices without an earpiece. Older
                // builds use isSpeakerphoneOn, and any failure or a missing AudioManager reports
                // false.
                if (Build.VERSION.SDK_INT >= 31) {
                    AudioDeviceInfo d = am.getCommunicationDevice();
                    if (d == null) return !hasEarpiece(am);
                    return d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                }
                return am.isSpeakerphoneOn();
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Returns the versioned-asset label shown or read by the console. */
    @JavascriptInterface
    public String bundleVersion() {
        // Falls back to "apk" when no "web_version" is stored in the "am" preferences.
        return activity.getSharedPreferences("am", Context.MODE_PRIVATE).getString("web_version", "apk");
    }

    /** Returns the alert preferences and setup state as JSON. */
    @JavascriptInterface
    public String getSettings() {
        try {
            // pop_texts and alert_other default to true when unset; on_duty is true whenever a
            // DutyService instance exists.
            JSONObject obj = new JSONObject()
                    .put("pop_calls", ViewFactory.getBooleanSetting(activity, "pop_calls"))
                    .put("pop_texts", ViewFactory.getPrefs(activity).getBoolean("pop_texts", true))
                    .put("alert_other", ViewFactory.getPrefs(activity).getBoolean("alert_other", true))
                    .put("on_duty", DutyService.instance != null);
            // ready starts true and is cleared by the first missing requirement: notifications
            // disabled; on API 34 and later, full-screen intents not allowed, which returns at
            // once without the battery check; or battery optimization still applied. For example,
            // notifications on, full-screen allowed and battery optimized gives ready false.
            boolean ready = true;
            if (SetupActivity.notificationsEnabled(activity)) {
                if (Build.VERSION.SDK_INT >= 34) {
                    NotificationManager nm = activity.getSystemService(NotificationManager.class);
                    if (nm == null || !nm.canUseFullScreenIntent()) {
                        ready = false;
                        return obj.put("ready", ready).toString();
                    }
                }
                PowerManager pm = activity.getSystemService(PowerManager.class);
                if (pm != null && !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    ready = false;
                }
            } else {
                ready = false;
            }
            obj.put("ready", ready);
            return obj.toString();
        } catch (Exception e) {
            // Any failure yields an empty JSON object, so the console gets none of the keys.
            return "{}";
        }
    }

    /** Applies the console's call-screen audio route, re-applying it a few times. */
    @JavascriptInterface
    public boolean setSpeaker(boolean on) {
        speakerOn = on;
        applyAudioRoute(on);
        // The route is applied now and again through SpeakerToggle 400, 1200 and 2800 ms later;
        // the return value reflects only the state right after the first attempt.
        int[] delays = {400, 1200, 2800};
        for (int d : delays) handler.postDelayed(new SpeakerToggle(this, on), d);
        return isSpeakerOn() == on;
    }

    /** Sets up or releases call audio routing when a call starts or ends. */
    @JavascriptInterface
    public void callAudio(boolean inCallEvent) {
        if (inCallEvent) {
            this.inCall = true;
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // At call start the speaker is chosen only on devices with no earpiece; a missing
            // AudioManager selects false, which means not the speaker.
            setSpeaker(am != null && !hasEarpiece(am));
            return;
        }
        // Both flags are reset before any audio call, so they end up cleared even when the
        // AudioManager calls throw.
        this.inCall = false;
        this.speakerOn = false;
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                if (Build.VERSION.SDK_INT >= 31) {
                    am.clearCommunicationDevice();
                } else {
                    am.setSpeakerphoneOn(false);
                }
                // BridgeTask code 2 runs 1.5 s after the route is released, and only when an
                // AudioManager was available.
                handler.postDelayed(new BridgeTask(this, 2), 1500L);
            }
        } catch (Exception ignored) {
        }
    }

    /** Returns the APK version. */
    @JavascriptInterface
    public String version() {
        return "2.4.2";
    }

    /** Routes call audio to the built-in speaker or back to the default device. */
    public final void applyAudioRoute(boolean on) {
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Changes the mode only from MODE_NORMAL; any other mode already set, such as
            // MODE_IN_CALL, is left as it is.
            if (am.getMode() == AudioManager.MODE_NORMAL) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= 31) {
                // Turning on looks for the built-in speaker among the communication devices and
                // falls back to setSpeakerphoneOn(true) if none is found; turning off clears the
                // communication device. Before API 31, setSpeakerphoneOn covers both states.
                if (on) {
                    AudioDeviceInfo d = null;
                    if (Build.VERSION.SDK_INT >= 31) {
                        try {
                            for (AudioDeviceInfo dev : am.getAvailableCommunicationDevices())
                                if (dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                    d = dev;
                                    break;
                                }
                        } catch (Exception ignored) {
                        }
                    }
                    if (d != null) AudioRouter.setCommunicationDevice(am, d);
                    else am.setSpeakerphoneOn(true);
                } else am.clearCommunicationDevice();
            } else am.setSpeakerphoneOn(on);
        } catch (Exception ignored) {
        }
    }

    /** Changes one user alert preference without clearing other settings. */
    @JavascriptInterface
    public void setSetting(String key, boolean value) {
        // Only the three alert keys can be written; any other key is ignored without an error, and
        // apply() writes asynchronously.
        if (!"pop_calls".equals(key) && !"pop_texts".equals(key) && !"alert_other".equals(key)) return;
        ViewFactory.getPrefs(activity).edit().putBoolean(key, value).apply();
    }

    /** Schedules a test alert. */
    @JavascriptInterface
    public void testAlert() {
        // BridgeTask code 1 runs on the main thread 4 s later.
        handler.postDelayed(new BridgeTask(this, 1), 4000L);
    }

    @JavascriptInterface
    /** Stores the session token and hands it to the duty toggle on the main thread. */
    public void setToken(String token) {
        // Null becomes empty and whitespace is trimmed; a token longer than 512 characters is
        // dropped without saving it or notifying anything.
        String normalized = token == null ? "" : token.trim();
        if (normalized.length() > 512) return;

        // Read before saveToken overwrites the stored value: true only when no token was stored
        // before this call, e.g. a first login after a logout that stored an empty token.
        boolean startingDuty = ViewFactory.getToken(activity).isEmpty();
        ViewFactory.saveToken(activity, normalized);

        // DutyToggle runs on the main thread with the saved token and that flag.
        handler.post(new DutyToggle(this, normalized, startingDuty));
    }

    /** Opens the alert setup on the main thread. */
    @JavascriptInterface
    public void openAlertSetup() {
        handler.post(new BridgeTask(this, 0));
    }

    /** Whether the device has a built-in earpiece among its outputs. */
    public static boolean hasEarpiece(AudioManager am) {
        try {
            // Any failure while listing outputs is treated as no earpiece.
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return true;
        } catch (Exception ignored) {
        }
        return false;
    }
}
