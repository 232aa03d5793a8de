/*
 * Cancels, through Notifications.cancelNotification, the notification whose id arrives in the
 * "nid" extra when the DISMISS action is received; other actions are ignored, and a missing extra
 * gives id 0.
 */
package ca.veltania.app;

import app.helpers.Notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles the dismiss action sent from notification buttons. */
public class ActionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("ca.veltania.app.DISMISS".equals(intent.getAction())) {
            Notifications.cancelNotification(context, intent.getIntExtra("nid", 0));
        }
    }
}
