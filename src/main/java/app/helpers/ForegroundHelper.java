/*
 * Puts DutyService into the foreground with notification id 1, passing the special-use service
 * type to the three-argument startForeground.
 */
package app.helpers;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import ca.veltania.app.DutyService;

public abstract class ForegroundHelper {
        public static void startForegroundWith(DutyService dutyService, Notification notification) {
                dutyService.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
}
