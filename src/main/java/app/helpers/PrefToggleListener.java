/*
 * Saves a switch's checked state as a boolean preference under a fixed key each time the user
 * toggles it.
 */
package app.helpers;

import android.widget.CompoundButton;

import ca.veltania.app.SetupActivity;

public final class PrefToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final SetupActivity setupActivity;
    public final String prefKey;

    public PrefToggleListener(SetupActivity setupActivity, String prefKey) {
        this.setupActivity = setupActivity;
        this.prefKey = prefKey;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // apply() writes in the background, so readers see the new value at once even before it
        // reaches disk.
        ViewFactory.getPrefs(setupActivity).edit().putBoolean(prefKey, isChecked).apply();
    }
}
