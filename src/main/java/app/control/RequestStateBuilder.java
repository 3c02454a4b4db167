package app.control;

import android.location.LocationConstants;

/**
 * Builder for RequestState. timestamp, requester and background are fixed at construction; the
 * rest may be set before build().
 */
public final class RequestStateBuilder {

    // request timestamp
    public final long timestamp;

    public final int requester;

    public int importance;

    public int locationCapability;

    public final boolean background;

    public boolean active;


    public android.location.LocationConstants.PAUSED_BY pausedBy;


    public RequestStateBuilder(long timestamp, int requester, boolean background) {
        this.timestamp = timestamp;
        this.requester = requester;
        this.background = background;
        this.pausedBy = LocationConstants.PAUSED_BY.UNKNOWN;
    }


    public final RequestState build() {
        LocationConstants.PAUSED_BY pb = this.pausedBy;

        // A null pausedBy is reset to UNKNOWN, so a built RequestState never holds null there.
        if (pb == null) {
            pb = LocationConstants.PAUSED_BY.UNKNOWN;
        }
        this.pausedBy = pb;

        return new RequestState(this);
    }
}
