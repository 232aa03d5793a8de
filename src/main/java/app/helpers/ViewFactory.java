/*
 * Static helpers that build native views in code and read the app's private "am" preferences.
 * Sizes given in dp go through dpToPixels. The token and setting helpers all use getPrefs, so
 * reads and writes reach the same file.
 */
package app.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

public abstract class ViewFactory {
    public static GradientDrawable createRoundedBackground(Activity activity, int color, boolean filled, float cornerRadiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dpToPixels(activity, cornerRadiusDp));
        // An outlined shape is transparent inside but keeps the 2 dp stroke in the same color, so
        // filled and outlined versions come out the same size.
        background.setColor(filled ? color : Color.TRANSPARENT);
        background.setStroke(dpToPixels(activity, 2), color);
        return background;
    }

    public static TextView createTextView(Activity activity, String value, float sizeSp, int color, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        if (bold) textView.setTypeface(Typeface.DEFAULT_BOLD);
        return textView;
    }

    public static Button createButton(Activity activity, String label, int accent, boolean filled) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(18);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // Filled buttons use a fixed dark text color over the accent fill; outlined buttons draw
        // their text in the accent color.
        button.setTextColor(filled ? 0xFF070B16 : accent);
        button.setBackground(createRoundedBackground(activity, accent, filled, 30));
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dpToPixels(activity, 58));
        // Removing the state list animator and elevation keeps the button flat when pressed.
        // Outlined buttons get a 12 px text glow in the accent color instead.
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setShadowLayer(filled ? 0f : 12f, 0f, 0f, accent);
        return button;
    }

    public static int dpToPixels(Activity activity, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 58 dp at density 2.625 is
        // 152.25, plus 0.5 gives 152.75, which becomes 152.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + .5f);
    }

    public static SharedPreferences getPrefs(Context context) {
        // Going through the application context returns the same preferences file whichever
        // activity or service asks.
        return context.getApplicationContext().getSharedPreferences("am", Context.MODE_PRIVATE);
    }

    public static String getToken(Context context) {
        return getPrefs(context).getString("token", "");
    }

    public static boolean getBooleanSetting(Context context, String key) {
        // A missing key defaults to true, so a setting the user never changed counts as on.
        return getPrefs(context).getBoolean(key, true);
    }

    public static void saveToken(Context context, String token) {
        // An unchanged token is not rewritten, so the stored cursor survives repeated saves of the
        // same value. token must not be null, since equals is called on it.
        if (token.equals(getToken(context))) return;
        // A different token: drop the stored cursor along with the old one.
        getPrefs(context).edit().putString("token", token).remove("cursor").apply();
    }
}
