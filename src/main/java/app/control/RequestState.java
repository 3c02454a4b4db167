package app.control;

import android.location.LocationConstants;

/**
 * Copies the builder's fields when built, so later changes to the builder do not affect this
 * state.
 */
public final class RequestState {

    public final long timestamp;
    public final int requester;
    public final int importance;
    public final int locationCapability;
    public final boolean background;
    public final boolean active;

    public final LocationConstants.PAUSED_BY pausedBy;


    public RequestState(RequestStateBuilder builder) {
        timestamp = builder.timestamp;
        requester = builder.requester;
        background = builder.background;
        importance = builder.importance;
        active = builder.active;
        pausedBy = builder.pausedBy;
        locationCapability = builder.locationCapability;
    }
}
