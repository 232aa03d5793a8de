/*
 * Keyguard dismiss callback. Only once the lock screen has been dismissed does it start the stored
 * intent from the alert activity and then finish that activity; a failed or cancelled dismiss
 * starts nothing.
 */
package app.helpers;

import android.app.KeyguardManager;
import android.content.Intent;

import ca.veltania.app.AlertActivity;

public final class KeyguardDismissHandler extends KeyguardManager.KeyguardDismissCallback {
        public final Intent intent;
        public final AlertActivity activity;

        public KeyguardDismissHandler(AlertActivity activity, Intent intent) {
                this.activity = activity;
                this.intent = intent;
        }

        @Override
        public final void onDismissSucceeded() {
                this.activity.startActivity(this.intent);
                this.activity.finish();
        }
}
