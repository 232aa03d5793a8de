/*
 * Starts or stops duty mode from the token. A non-empty token starts the watchdog and signals the
 * worker, and an empty one stops DutyService. On the first run it also opens setup once.
 */
package app.helpers;

import android.content.Context;
import android.content.Intent;

import ca.veltania.app.Bridge;
import ca.veltania.app.DutyService;
import ca.veltania.app.MainActivity;
import ca.veltania.app.SetupActivity;

public final class DutyToggle implements Runnable {
        public final Bridge bridge;
        public final String token;
        public final boolean firstRun;

        public DutyToggle(Bridge bridge, String token, boolean firstRun) {
                this.bridge = bridge;
                this.token = token;
                this.firstRun = firstRun;
        }

        @Override
        public final void run() {
                if (!this.token.isEmpty()) {
                        MainActivity activity = bridge.activity;
                        DutyService.startWatchdog(activity);
                        DutyService.signalWorker();

                        // SetupActivity opens once only, with first=true. setup_shown is saved
                        // before the launch, so later runs skip it even if setup is never
                        // finished.
                        if (this.firstRun && !activity.getApplicationContext().getSharedPreferences("am", Context.MODE_PRIVATE).getBoolean("setup_shown", false)) {
                                activity.getApplicationContext().getSharedPreferences("am", Context.MODE_PRIVATE).edit().putBoolean("setup_shown", true).apply();

                                activity.startActivity(new Intent(activity, SetupActivity.class).putExtra("first", true));
                        }
                } else {
                        bridge.activity.stopService(new Intent(bridge.activity, DutyService.class));
                }
        }
}
