/*
 * Deferred check that reapplies the requested speaker route through the bridge, but only if that
 * request is still current.
 */
package app.helpers;

import ca.veltania.app.Bridge;

public final class SpeakerToggle implements Runnable {
        public final Bridge bridge;
        public final boolean speakerOn;

        public SpeakerToggle(Bridge bridge, boolean speakerOn) {
                this.bridge = bridge;
                this.speakerOn = speakerOn;
        }

        @Override
        public final void run() {
                // Applies the route only when a call is still active, the requested state still
                // matches the bridge's speakerOn, and the actual route differs. A toggle that a
                // newer one has replaced, or one that is already in effect, does nothing.
                if (bridge.inCall && bridge.speakerOn == this.speakerOn &&
                        bridge.isSpeakerOn() != this.speakerOn)
                        bridge.applyAudioRoute(this.speakerOn);
        }
}
