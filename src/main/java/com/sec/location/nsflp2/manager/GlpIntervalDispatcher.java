/*
 * A Consumer that captures one timestamp, interval and flag, and replays them into
 * onGlpIntervalChanged on each ManagerBase it receives. This lets one instance be passed to
 * forEach over all managers.
 */
package com.sec.location.nsflp2.manager;

import java.util.function.Consumer;

/**
 * Hands one GLP interval change to each manager of the fan-out in ManagerBase.onGlpIntervalChanged.
 */
public final class GlpIntervalDispatcher implements Consumer {
    public final long timestamp;
    public final int interval;
    public final boolean isParam;

    public GlpIntervalDispatcher(long timestamp, int interval, boolean isParam) {
        this.timestamp = timestamp;
        this.interval = interval;
        this.isParam = isParam;
    }

    /**
     * Any element that is not a ManagerBase throws ClassCastException.
     */
    @Override
    public final void accept(Object obj) {
        ((ManagerBase) obj).onGlpIntervalChanged(this.timestamp, this.interval, this.isParam);
    }
}
