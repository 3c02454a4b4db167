/*
 * An immutable record of one location request's lifecycle, copied field by field from a
 * RequestConfig. It holds the request, the permission and the background time, plus the code,
 * time, importance and capability at start and at end, and the pause reason. Later changes to the
 * config's primitive fields do not reach a snapshot, but the request object itself is shared.
 */
package app.control;

import android.location.LocationConstants;

import com.android.server.location.nsflp.ILocationRequestInfo;

public final class RequestSnapshot {
    public final ILocationRequestInfo request;
    public final int permission;
    public final long backgroundDuration;
    public final int startCode;
    public final long startTime;
    public final int importance;
    public final boolean locationCapability;
    public final int endCode;
    public final long endTime;
    public final LocationConstants.PAUSED_BY pauseReason;
    public final int endImportance;
    public final boolean endLocationCapability;

    public RequestSnapshot(RequestConfig config) {
        this.request = config.request;
        this.permission = config.permission;
        this.backgroundDuration = config.backgroundDuration;
        this.startCode = config.startCode;
        this.startTime = config.startTime;
        this.importance = config.importance;
        this.locationCapability = config.locationCapability;
        this.endCode = config.endCode;
        this.endTime = config.endTime;
        this.pauseReason = config.pauseReason;
        this.endImportance = config.endImportance;
        this.endLocationCapability = config.endLocationCapability;
    }
}
