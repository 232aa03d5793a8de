/*
 * The alert setup screen, built in code in AlertActivity's manner. Each step that
 * SetupClickListener serves gets a row with its state as read from the system and a button
 * carrying that step's action: 0 notifications, 1 full-screen alerts, 2 battery optimization,
 * 3 display over other apps, 4 microphone and 5 the app's settings page. Below them are the alert
 * switches, each saved by a PrefToggleListener, the test alert (action 6) and the close button.
 * The states are read again in onResume, after a settings page, and after a permission answer.
 */
package ca.veltania.app;

import app.helpers.PrefToggleListener;
import app.helpers.SetupClickListener;
import app.helpers.ViewFactory;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/** Walks the user through the phone settings that alerts need. */
public class SetupActivity extends Activity {

    /** Step titles, in SetupClickListener's action order 0 to 5. */
    private static final String[] STEPS = {"Notifications", "Full-screen alerts", "Run in the background",
            "Display over other apps", "Microphone for calls", "Other app settings"};

    /** Switch keys with their labels; unset counts as on, as ViewFactory reads them. */
    private static final String[][] SWITCHES = {{"pop_calls", "Pop up for live calls"},
            {"pop_texts", "Pop up for texts"}, {"alert_other", "Leads, bookings and missed calls"},
            {"over_apps", "Open alerts over other apps"}};

    /** State line of each of the first five steps; step 5 has no state of its own. */
    public final TextView[] stateViews = new TextView[5];

    /** Whether the app may post notifications; from API 33 that also takes the runtime grant. */
    public static boolean notificationsEnabled(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        return Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Starts the intent; when no activity takes it, opens the app's own page in system settings. */
    public final void startIntentOrSettings(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
        }
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding24 = ViewFactory.dpToPixels(this, 24.0f);
        layout.setPadding(padding24, ViewFactory.dpToPixels(this, 40.0f), padding24, padding24);

        // DutyToggle sends first=true on the first sign-in.
        boolean first = getIntent().getBooleanExtra("first", false);
        layout.addView(ViewFactory.createTextView(this, first ? "Welcome! Let's set up your phone alerts" : "Phone alerts",
                24.0f, 0xFFF4F1EA, true));

        for (int step = 0; step < STEPS.length; step++) {
            TextView title = ViewFactory.createTextView(this, STEPS[step], 18.0f, 0xFFF4F1EA, true);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleLp.topMargin = ViewFactory.dpToPixels(this, 20.0f);
            layout.addView(title, titleLp);
            if (step < stateViews.length) {
                stateViews[step] = ViewFactory.createTextView(this, "", 15.0f, 0xFFB4BED2, false);
                layout.addView(stateViews[step]);
            }
            addButton(layout, "Set up", false, step);
        }

        for (String[] sw : SWITCHES) {
            Switch toggle = new Switch(this);
            toggle.setText(sw[1]);
            toggle.setTextSize(17.0f);
            toggle.setTextColor(0xFFF4F1EA);
            toggle.setChecked(ViewFactory.getBooleanSetting(this, sw[0]));
            toggle.setOnCheckedChangeListener(new PrefToggleListener(this, sw[0]));
            LinearLayout.LayoutParams toggleLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            toggleLp.topMargin = ViewFactory.dpToPixels(this, 16.0f);
            layout.addView(toggle, toggleLp);
        }

        addButton(layout, "Send a test alert", false, 6);
        // Any action outside 0 to 6 closes the screen.
        addButton(layout, "Close", true, 7);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF070B16);
        scroll.addView(layout);
        setContentView(scroll);
        refreshStates();
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshStates();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        refreshStates();
    }

    /** Reads each step's state from the system and shows it. */
    public final void refreshStates() {
        for (int step = 0; step < stateViews.length; step++) {
            boolean done = isStepDone(step);
            stateViews[step].setText(done ? "Done" : "Needs a tap");
            stateViews[step].setTextColor(done ? 0xFF3DFF9A : 0xFFFFB347);
        }
    }

    /** Whether setup step 0 to 4 is already in place. */
    public final boolean isStepDone(int step) {
        switch (step) {
            case 0:
                return notificationsEnabled(this);
            case 1:
                // Full-screen intents need no grant before API 34.
                NotificationManager nm = getSystemService(NotificationManager.class);
                return Build.VERSION.SDK_INT < 34 || (nm != null && nm.canUseFullScreenIntent());
            case 2:
                PowerManager pm = getSystemService(PowerManager.class);
                return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
            case 3:
                return Settings.canDrawOverlays(this);
            default:
                return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /** Adds a full-width button wired to the SetupClickListener action. */
    public final void addButton(LinearLayout layout, String label, boolean filled, int action) {
        Button button = ViewFactory.createButton(this, label, 0xFF3DFF9A, filled);
        button.setOnClickListener(new SetupClickListener(this, action));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dpToPixels(this, 56.0f));
        lp.topMargin = ViewFactory.dpToPixels(this, 10.0f);
        layout.addView(button, lp);
    }
}
