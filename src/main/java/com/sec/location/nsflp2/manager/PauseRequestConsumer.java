/*
 * Carries one pause-or-resume decision and applies it to each ILocationRequestInfo it receives. It
 * calls pauseOrResumeRequest on the stored RequestManager with the same timestamp, foreground
 * flag, reason, state, enabled flag and flags, so every request in a batch gets identical
 * treatment.
 */
package com.sec.location.nsflp2.manager;

import android.location.LocationConstants;

import com.android.server.location.nsflp.ILocationRequestInfo;

import java.util.function.Consumer;

/**
 * Applies one pause-or-resume decision to each ILocationRequestInfo. pausedBy is the given reason,
 * or, with the six-argument form, FOREGROUND when foreground is true, otherwise BACKGROUND; the
 * other fields pass through unchanged.
 */
public final class PauseRequestConsumer implements Consumer {
    public final RequestManager manager;
    public final long timestamp;
    public final boolean foreground;
    public final int state;
    public final boolean enabled;
    public final int flags;
    public final LocationConstants.PAUSED_BY pausedBy;

    public PauseRequestConsumer(RequestManager manager, long timestamp, boolean foreground, int state, boolean enabled, int flags) {
        this(manager, timestamp, foreground, foreground ? LocationConstants.PAUSED_BY.FOREGROUND : LocationConstants.PAUSED_BY.BACKGROUND, state, enabled, flags);
    }

    /**
     * The full form lets a caller give a reason that differs from the foreground flag, while
     * foreground itself is still passed on unchanged.
     */
    public PauseRequestConsumer(RequestManager manager, long timestamp, boolean foreground, LocationConstants.PAUSED_BY pausedBy, int state, boolean enabled, int flags) {
        this.manager = manager;
        this.timestamp = timestamp;
        this.foreground = foreground;
        this.pausedBy = pausedBy;
        this.state = state;
        this.enabled = enabled;
        this.flags = flags;
    }

    @Override
    public final void accept(Object obj) {
        RequestManager requestManager = this.manager;
        boolean foreground = this.foreground;
        // An element that is not an ILocationRequestInfo fails here with ClassCastException.
        ILocationRequestInfo requestInfo = (ILocationRequestInfo) obj;
        requestManager.pauseOrResumeRequest(this.timestamp, requestInfo, foreground, this.pausedBy, this.state, this.enabled, this.flags);
    }
}
