/*
 * One click handler per setup button, selected by the action number given at construction. Actions
 * 0 to 5 show a permission prompt or open the matching system settings page, mostly through
 * activity.startIntentOrSettings. Action 6 schedules a delayed BackgroundTask, and any other value
 * closes the SetupActivity.
 */
package app.helpers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import ca.veltania.app.SetupActivity;

public final class SetupClickListener implements View.OnClickListener {
    public final int action;
    public final SetupActivity activity;

    public SetupClickListener(SetupActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0 -> {        // notifications grant, else straight to the app's page
                // The runtime notification prompt is shown at most once, tracked by asked_notif in
                // the "am" preferences. After that, or once permission is granted, the click opens
                // the app's notification settings instead.
                if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        && !activity.getApplicationContext().getSharedPreferences("am", Context.MODE_PRIVATE).getBoolean("asked_notif", false)) {
                    // The flag is saved before the prompt, so a denial leads the next click to the
                    // settings page and not to a prompt that may no longer appear.
                    activity.getApplicationContext().getSharedPreferences("am", Context.MODE_PRIVATE).edit().putBoolean("asked_notif", true).apply();
                    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                } else {
                    activity.startIntentOrSettings(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                }
            }
            case 1 -> activity.startIntentOrSettings(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + activity.getPackageName())));
            case 2 -> {
                try {
                    // Tries the direct battery-optimization exemption dialog first; if that cannot
                    // start, falls back to the general optimization settings list.
                    activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception e) {
                    activity.startIntentOrSettings(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }
            }
            case 3 -> activity.startIntentOrSettings(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
            // Requests the microphone directly with request code 2; the answer arrives in the
            // activity's permission callback.
            case 4 -> activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            case 5 -> activity.startIntentOrSettings(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
            case 6 -> {        // self-test alert, fired after a short delay
                ((Button) view).setText("Coming in 4 seconds… lock your phone to see it");
                // The BackgroundTask built with 2 runs on this view's handler after 4000 ms,
                // leaving time to lock the phone as the new label asks.
                view.postDelayed(new BackgroundTask(activity, 2), 4000);
            }
            // Any action outside 0 to 6 simply finishes the activity.
            default -> activity.finish();
        }
    }
}
