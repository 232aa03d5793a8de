/*
 * Puts DutyService into the foreground with notification id 1, passing a fixed service type flag
 * to the three-argument startForeground.
 */
package app.helpers;

import android.app.Notification;

import ca.veltania.app.DutyService;

public abstract class ForegroundHelper {
        public static void startForegroundWith(DutyService dutyService, Notification notification) {
                dutyService.startForeground(1, notification, 1073741824);
        }
}
