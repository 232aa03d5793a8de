/*
 * Runnable for MainActivity, with the branch chosen by mode. Mode 0 starts a background update
 * thread, mode 1 hides the splash, and any other mode marks the splash ready before hiding it.
 */
package app.helpers;

import ca.veltania.app.MainActivity;

public final class MainTask implements Runnable {
        public final int mode;
        public final MainActivity activity;

        public MainTask(MainActivity activity, int mode) {
                this.mode = mode;
                this.activity = activity;
        }

        @Override
        public final void run() {
                switch (this.mode) {
                        case 0:
                                // The thread gets the application context rather than the
                                // activity, and the version is read here, on the caller's thread.
                                // The lowest Thread priority lets the update yield to other work.
                                Thread thread = new Thread(new DeferredTask(activity.getApplicationContext(), activity.updateBundle.version, 1), "am-web-update");
                                thread.setPriority(Thread.MIN_PRIORITY);
                                thread.start();
                                break;
                        case 1:
                                activity.hideSplash(false);
                                break;
                        default:
                                // Setting splashReady first also lets later ButtonClickListener
                                // clicks hide the splash.
                                activity.splashReady = true;
                                activity.hideSplash(false);
                }
        }
}
