/*
 * Forwards one boolean state change with its timestamp to each ManagerBase: kind 0 for screen
 * state, kind 1 for engine status, and any other kind for silent-reset detection.
 */
package com.sec.location.nsflp2.manager;

import java.util.function.Consumer;

public final class StateChangeConsumer implements Consumer {
    public final int kind;
    public final long timestamp;
    public final boolean state;

    public StateChangeConsumer(long timestamp, int kind, boolean state) {
        this.kind = kind;
        this.timestamp = timestamp;
        this.state = state;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                ((ManagerBase) obj).onScreenStateChanged(this.timestamp, this.state);
                return;
            case 1:
                ((ManagerBase) obj).onEngineStatusChanged(this.timestamp, this.state);
                return;
            // Unrecognised kinds fall back to the silent-reset callback.
            default:
                ((ManagerBase) obj).onDetectSilentReset(this.timestamp, this.state);
                return;
        }
    }
}
