/*
 * Immutable state of a request at one moment, copied field by field from a RequestStateBuilder.
 * EventDispatcher mode 1 and the RequestRecord constructor read it.
 */
package app.control;

import android.location.LocationConstants;

public final class RequestState {

    public final long timestamp;
    public final int statusCode;
    public final int importance;
    public final int permission;
    public final boolean foreground;
    public final boolean locationCapability;

    /**
     * Non-null when created through RequestStateBuilder.build(), which turns null into UNKNOWN.
     */
    public final LocationConstants.PAUSED_BY pausedBy;


    public RequestState(RequestStateBuilder builder) {
        timestamp = builder.timestamp;
        statusCode = builder.statusCode;
        foreground = builder.foreground;
        importance = builder.importance;
        locationCapability = builder.locationCapability;
        pausedBy = builder.pausedBy;
        permission = builder.permission;
    }
}
