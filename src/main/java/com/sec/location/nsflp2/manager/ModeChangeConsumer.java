/*
 * Forwards one integer-valued event to each ManagerBase it is applied to, choosing the callback by
 * kind: 0 for GLP position mode, 1 for a user switch, and anything else for battery state.
 */
package com.sec.location.nsflp2.manager;

import java.util.function.Consumer;

public final class ModeChangeConsumer implements Consumer {
    public final int kind;
    public final long timestamp;
    public final int value;

    public ModeChangeConsumer(long timestamp, int value, int kind) {
        this.kind = kind;
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public final void accept(Object obj) {
        int kind = this.kind;
        long timestamp = this.timestamp;
        int value = this.value;
        switch (kind) {
            case 0:
                ((ManagerBase) obj).onGlpPositionModeChanged(timestamp, value);
                return;
            case 1:
                ((ManagerBase) obj).onUserSwitched(timestamp, value);
                return;
            // Any kind other than 0 or 1 lands here, so the battery callback is also the fallback.
            default:
                ((ManagerBase) obj).onBatteryStateChanged(timestamp, value);
                return;
        }
    }
}
