/*
 * Closes MainActivity when the dialog this is attached to is cancelled rather than answered with
 * one of its buttons.
 */
package app.helpers;

import android.content.DialogInterface;

import ca.veltania.app.MainActivity;

public final class FinishOnCancel implements DialogInterface.OnCancelListener {
        public final MainActivity activity;

        public FinishOnCancel(MainActivity activity) {
                this.activity = activity;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
                this.activity.finish();
        }
}
