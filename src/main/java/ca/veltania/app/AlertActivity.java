/*
 * Shows a full-screen alert over the lock screen, built entirely in code from the intent extras
 * "nid", "kind", "title", "body" and "url". onCreate sets the wake and lock-screen behaviour,
 * records itself in activeInstance and renders the first alert. onNewIntent renders again for a
 * new intent, which replaces the content view and restarts the timeout. The kind picks the accent,
 * the headline and the buttons, and each button gets an AlertClickListener or ButtonClickListener
 * carrying a numeric code. openMainActivity cancels this alert's notification and launches
 * MainActivity, going through keyguard dismissal first when the device is locked. The shared
 * handler holds at most one pending timeout, because it is emptied on every render and on destroy.
 */
package ca.veltania.app;

import app.helpers.AlertClickListener;
import app.helpers.BackgroundTask;
import app.helpers.ButtonClickListener;
import app.helpers.KeyguardDismissHandler;
import app.helpers.LockScreenFlags;
import app.helpers.ViewFactory;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** Full-screen alert for incoming calls, texts and test alerts. */
public class AlertActivity extends Activity {

    /** Most recently created alert screen, if it is still alive. */
    public static WeakReference<AlertActivity> activeInstance = new WeakReference<AlertActivity>(null);

    /**
     * Bound to the main looper, so the timeout task runs on the UI thread; it holds only the
     * timeout posted by showAlert.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Notification tied to the alert currently shown; each showAlert overwrites it, and
     * openMainActivity cancels it.
     */
    public int notificationId;
    /** The ring's pulse animators, cancelled when the alert is rendered again and on destroy. */
    public ObjectAnimator[] pulse = new ObjectAnimator[0];

    @Override
    /** Prepares the alert screen flags before the first alert is rendered. */
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the display from sleeping for as long as the alert window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On API 27 and later the lock-screen behaviour goes through LockScreenFlags; older builds
        // use the legacy window flags, which show the window over the keyguard, turn the screen on
        // and ask for keyguard dismissal.
        if (Build.VERSION.SDK_INT >= 27) {
            LockScreenFlags.allowOverLockscreen(this);
            LockScreenFlags.wakeScreen(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // Registered before the first render; the reference is weak, so this static field does not
        // keep a destroyed activity in memory.
        activeInstance = new WeakReference<AlertActivity>(this);
        showAlert(getIntent());
    }

    @Override
    /** Renders a fresh alert when the activity is reused. */
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest alert rather
        // than the one that created the activity.
        setIntent(intent);
        showAlert(intent);
    }

    @Override
    /** Removes pending dismissal timers for the destroyed alert. */
    public final void onDestroy() {
        // Drops the pending timeout so that the BackgroundTask does not run against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        for (ObjectAnimator a : pulse) a.cancel();
        // Cleared only when the field still points at this instance, so a newer alert that
        // registered in the meantime is not lost.
        if (activeInstance.get() == this) activeInstance = new WeakReference<AlertActivity>(null);
        super.onDestroy();
    }

    /** Builds the alert screen from the intent extras and schedules its timeout. */
    public final void showAlert(Intent intent) {
        // A missing "nid" gives 0, which is then the id cancelled by openMainActivity.
        notificationId = intent.getIntExtra("nid", 0);
        String kind = intent.getStringExtra("kind");
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String url = intent.getStringExtra("url");
        boolean text = "text".equals(kind);
        boolean test = "test".equals(kind);
        // live holds only for urls with the "/#/live" prefix, e.g. "/#/live/7" is live, while
        // "/#/inbox" or a null url is not.
        boolean live = url != null && url.startsWith("/#/live");
        // Text alerts get one accent colour and every other kind gets the other; the accent feeds
        // the ring, its fill and the headline glow.
        int accent = text ? 0xFF2EE6D6 : 0xFF3DFF9A;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Sizes are given in dp and converted to pixels: 28 dp on each side, 64 dp at the top and
        // 40 dp at the bottom.
        int padding28 = ViewFactory.dpToPixels(this, 28.0f);
        layout.setPadding(padding28, ViewFactory.dpToPixels(this, 64.0f), padding28, ViewFactory.dpToPixels(this, 40.0f));
        layout.setBackgroundColor(0xFF070B16);

        FrameLayout circle = new FrameLayout(this);

        int size168 = ViewFactory.dpToPixels(this, 168.0f);

        final View ring = new View(this);
        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.OVAL);
        circleDrawable.setStroke(ViewFactory.dpToPixels(this, 4.0f), accent);
        // Keeps the accent's RGB and replaces its alpha with 0x14, i.e. 20 of 255 or about 8%
        // opacity, for a faint fill inside the stroke.
        circleDrawable.setColor((accent & 0x00FFFFFF) | 0x14000000);
        ring.setBackground(circleDrawable);
        FrameLayout.LayoutParams ringLp = new FrameLayout.LayoutParams(size168, size168, Gravity.CENTER);
        circle.addView(ring, ringLp);

        final ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.alert_moose);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int size132 = ViewFactory.dpToPixels(this, 132.0f);
        FrameLayout.LayoutParams logoLp = new FrameLayout.LayoutParams(size132, size132, Gravity.CENTER);
        circle.addView(logo, logoLp);
        // The frame is 44 dp larger than the ring (22 dp per side), so the ring still fits at its
        // peak scale of 1.12: 168 × 1.12 ≈ 188 dp, which is under 212 dp. Disabling clipping on
        // both parents keeps the glow from being cut off.
        int sizeTotal = size168 + ViewFactory.dpToPixels(this, 44.0f);
        circle.setClipChildren(false);
        layout.setClipChildren(false);
        LinearLayout.LayoutParams circleSizeLp = new LinearLayout.LayoutParams(sizeTotal, sizeTotal);
        layout.addView(circle, circleSizeLp);
        // Pulse the ring: grow and fade, then reverse, until the next render or destroy
        for (ObjectAnimator a : pulse) a.cancel();
        pulse = new ObjectAnimator[]{ObjectAnimator.ofFloat(ring, "scaleX", 1.0f, 1.12f), ObjectAnimator.ofFloat(ring, "scaleY", 1.0f, 1.12f), ObjectAnimator.ofFloat(ring, "alpha", 1.0f, 0.45f)};
        // Each animator runs 800 ms and reverses until cancelled, so one grow-and-fade pulse plus
        // its return takes 1.6 s.
        for (int index = 0; index < 3; index++) {
            ObjectAnimator objectAnimator = pulse[index];
            objectAnimator.setDuration(800L);
            objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            objectAnimator.start();
        }

        // Text wins over test, and test wins over the call headline.
        String label = text ? "New text on MooseHQ" : (test ? "Test alert" : "MooseHQ is answering a call");
        TextView headline = ViewFactory.createTextView(this, label, 16.0f, accent, true);
        headline.setGravity(Gravity.CENTER);
        headline.setShadowLayer(18, 0, 0, accent);
        // Full width, height fitted to the text.
        LinearLayout.LayoutParams headlineLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headlineLp.topMargin = ViewFactory.dpToPixels(this, 28.0f);
        layout.addView(headline, headlineLp);

        // A missing title or body is shown as empty text rather than the literal "null".
        String displayTitle = title == null ? "" : title;
        TextView titleTv = ViewFactory.createTextView(this, displayTitle, 28.0f, 0xFFF4F1EA, true);
        titleTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = ViewFactory.dpToPixels(this, 10.0f);
        layout.addView(titleTv, titleLp);

        String displayBody = body == null ? "" : body;
        TextView bodyTv = ViewFactory.createTextView(this, displayBody, 17.0f, 0xFFB4BED2, false);
        bodyTv.setGravity(Gravity.CENTER);
        bodyTv.setMaxLines(5);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = ViewFactory.dpToPixels(this, 10.0f);
        layout.addView(bodyTv, bodyLp);

        View spacer = new View(this);
        // Zero height with weight 1 makes the spacer take all the remaining height, which pushes
        // the buttons to the bottom of the screen.
        LinearLayout.LayoutParams spacerLayoutParams = new LinearLayout.LayoutParams(1, 0, 1.0f);
        layout.addView(spacer, spacerLayoutParams);

        // Button codes: Reply 0, Take over 1, Listen 2, Open MooseHQ 3, all with the url; Looks
        // good uses ButtonClickListener code 0. A test alert never gets the live buttons, even
        // when its url starts with "/#/live".
        if (text) {
            addActionButton(layout, ViewFactory.createButton(this, "Reply", 0xFF2EE6D6, true), new AlertClickListener(this, url, 0));
        } else if (live && !test) {
            addActionButton(layout, ViewFactory.createButton(this, "Take over", 0xFF3DFF9A, true), new AlertClickListener(this, url, 1));
            addActionButton(layout, ViewFactory.createButton(this, "Listen", 0xFF3DFF9A, false), new AlertClickListener(this, url, 2));
        } else if (test) {
            Button testButton = ViewFactory.createButton(this, "Looks good", 0xFF3DFF9A, true);
            addActionButton(layout, testButton, new ButtonClickListener(this, 0));
        } else {
            addActionButton(layout, ViewFactory.createButton(this, "Open MooseHQ", 0xFF3DFF9A, true), new AlertClickListener(this, url, 3));
        }

        // Every kind except test also gets Dismiss, through ButtonClickListener code 1.
        if (!test) {
            Button dismiss = ViewFactory.createButton(this, "Dismiss", 0xFFB4BED2, false);
            addActionButton(layout, dismiss, new ButtonClickListener(this, 1));
        }

        setContentView(layout);
        // Clearing first means a re-render from onNewIntent restarts the timer rather than
        // stacking a second timeout; the delay is 30 s for texts and 75 s for every other kind.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new BackgroundTask(this, 0), text ? 30000L : 75000L);
    }

    /** Opens the main activity at the given URL, optionally passing an action. */
    public final void openMainActivity(String url, String action) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The alert's notification is removed before leaving, whichever button led here.
        if (nm != null) nm.cancel(notificationId);

        // CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing MainActivity
        // through onNewIntent instead of stacking a new copy; NEW_TASK allows the launch from this
        // activity's own task.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP;

        // A null url falls back to "/#/inbox".
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(flags)
                .putExtra("am_url", url == null ? "/#/inbox" : url);
        if (action != null) intent.putExtra("am_action", action);

        KeyguardManager km = getSystemService(KeyguardManager.class);

        // On API 26 and later, with the keyguard locked, the launch is handed to
        // KeyguardDismissHandler together with the built intent; otherwise MainActivity starts at
        // once and this alert finishes.
        if (Build.VERSION.SDK_INT >= 26 && km != null && km.isKeyguardLocked()) {
            km.requestDismissKeyguard(this, new KeyguardDismissHandler(this, intent));
        } else {
            startActivity(intent);
            finish();
        }
    }

    /** Adds one styled alert action button. */
    public final void addActionButton(LinearLayout layout, Button button, View.OnClickListener listener) {
        button.setOnClickListener(listener);

        // Full width and 60 dp tall, with a 12 dp gap above each button so stacked buttons stay
        // apart.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dpToPixels(this, 60.0f));
        lp.topMargin = ViewFactory.dpToPixels(this, 12.0f);
        layout.addView(button, lp);
    }

}
