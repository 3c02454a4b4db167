package app.control;

import android.location.LocationConstants;

import com.android.server.location.nsflp.ILocationRequestInfo;

/**
 * Field values are copied from the config at construction, so later config changes don't show
 * here. The request object itself is shared, not copied.
 */
public final class RequestSnapshot {
    public final ILocationRequestInfo request;
    public final int mode;
    public final long timestamp;
    public final int quality;
    public final long distance;
    public final int priority;
    public final boolean passive;
    public final int sequence;
    public final long startTime;
    public final LocationConstants.PAUSED_BY pauseReason;
    public final int count;
    public final boolean enabled;

    public RequestSnapshot(RequestConfig config) {
        this.request = config.request;
        this.mode = config.mode;
        this.timestamp = config.timestamp;
        this.quality = config.quality;
        this.distance = config.distance;
        this.priority = config.priority;
        this.passive = config.passive;
        this.sequence = config.sequence;
        this.startTime = config.startTime;
        this.pauseReason = config.pauseReason;
        this.count = config.count;
        this.enabled = config.enabled;
    }
}
