/*
 * Dialog button handler that opens the store page for the package named in onClick through
 * MainActivity.openAppStore; it does the same whichever button was pressed.
 */
package app.helpers;

import android.content.DialogInterface;

import ca.veltania.app.MainActivity;

public final class ChromeInstallClick implements DialogInterface.OnClickListener {
        public final MainActivity activity;

        public ChromeInstallClick(MainActivity activity) {
                this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
                this.activity.openAppStore("com.android.chrome");
        }
}
