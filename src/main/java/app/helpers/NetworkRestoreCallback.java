/*
 * Network callback that calls DutyService.signalWorker each time a network becomes available; it
 * fires once for each network that comes up.
 */
package app.helpers;

import android.net.ConnectivityManager;
import android.net.Network;

import ca.veltania.app.DutyService;

public final class NetworkRestoreCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public final void onAvailable(Network network) {
                DutyService.signalWorker();
        }
}
