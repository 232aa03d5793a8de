/*
 * Lets an alert activity show above the lock screen and turn the screen on.
 */
package app.helpers;

import ca.veltania.app.AlertActivity;

public abstract class LockScreenFlags {
    public static void allowOverLockscreen(AlertActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void wakeScreen(AlertActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
