package app.control;

import android.location.LocationConstants;

/**
 * Builder for RequestState. timestamp, statusCode and foreground are fixed at construction; the
 * rest may be set before build().
 */
public final class RequestStateBuilder {

    // request timestamp
    public final long timestamp;

    public final int statusCode;

    public int importance;

    public int permission;

    public final boolean foreground;

    public boolean locationCapability;


    public android.location.LocationConstants.PAUSED_BY pausedBy;


    public RequestStateBuilder(long timestamp, int statusCode, boolean foreground) {
        this.timestamp = timestamp;
        this.statusCode = statusCode;
        this.foreground = foreground;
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
