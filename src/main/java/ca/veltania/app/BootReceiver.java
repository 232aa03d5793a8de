/*
 * Broadcast entry point that starts the duty service through DutyService.startWatchdog, using the
 * static DutyService.instance field as its only running check.
 */
package ca.veltania.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts the on-duty service after boot or when the watchdog fires. */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A watchdog tick only restarts the service when it is not
        // running; every other action always starts it.
        if ("ca.veltania.app.WATCHDOG".equals(intent.getAction())
                && DutyService.instance != null) {
            return;
        }
        DutyService.startWatchdog(context);
    }
}
