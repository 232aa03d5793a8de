/*
 * Click handler for the alert screen's buttons; it forwards the stored url to
 * AlertActivity.openMainActivity. Action 1 adds the "takeover" action. Every other value,
 * including 0 and 2, opens with no action.
 */
package app.helpers;

import android.view.View;

import ca.veltania.app.AlertActivity;

public final class AlertClickListener implements View.OnClickListener {
        /**
         * Only the value 1 changes the behaviour; unknown values fall back to a plain open.
         */
        public final int action;
        public final AlertActivity activity;
        public final String url;

        public AlertClickListener(AlertActivity activity, String url, int action) {
                this.action = action;
                this.activity = activity;
                this.url = url;
        }

        @Override
        public final void onClick(View view) {
                switch (this.action) {
                        case 0:
                                this.activity.openMainActivity(this.url, null);
                                break;
                        case 1:
                                this.activity.openMainActivity(this.url, "takeover");
                                break;
                        case 2:
                                this.activity.openMainActivity(this.url, null);
                                break;
                        default:
                                this.activity.openMainActivity(this.url, null);
                }
        }
}
