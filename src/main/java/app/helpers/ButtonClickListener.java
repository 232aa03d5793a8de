/*
 * Click handler shared by AlertActivity and MainActivity, with the branch chosen by the action
 * code. Actions 0 and 1 both cancel the alert's notification by its notificationId and then close
 * the alert. Any other code asks MainActivity to hide its splash, but only once splashReady is
 * set.
 */
package app.helpers;

import android.app.Activity;
import android.app.NotificationManager;
import android.view.View;

import ca.veltania.app.AlertActivity;
import ca.veltania.app.MainActivity;

public final class ButtonClickListener implements View.OnClickListener {
        /**
         * Must be an AlertActivity for actions 0 and 1 and a MainActivity for any other action, or
         * the casts in onClick throw.
         */
        public final Activity activity;
        public final int action;

        public ButtonClickListener(Activity activity, int action) {
                this.action = action;
                this.activity = activity;
        }

        @Override
        public final void onClick(View view) {
                switch (this.action) {
                        case 0:
                                AlertActivity alertActivity = (AlertActivity)this.activity;
                                NotificationManager nm = alertActivity.getSystemService(NotificationManager.class);

                                // If the manager is null, the activity still finishes but its
                                // notification stays posted.
                                if (nm != null)
                                        nm.cancel(alertActivity.notificationId);

                                alertActivity.finish();
                                break;
                        case 1:
                                alertActivity = (AlertActivity)this.activity;
                                nm = alertActivity.getSystemService(NotificationManager.class);

                                if (nm != null)
                                        nm.cancel(alertActivity.notificationId);

                                alertActivity.finish();
                                break;
                        default:
                                MainActivity activity = (MainActivity)this.activity;

                                // Clicks that arrive before splashReady is set do nothing.
                                if (activity.splashReady) {
                                        activity.hideSplash(true);
                                }
                }
        }
}
