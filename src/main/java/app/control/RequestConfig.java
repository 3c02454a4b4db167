package app.control;

import android.location.LocationConstants;

import com.android.server.location.nsflp.ILocationRequestInfo;

/**
 * Field holder that RequestSnapshot copies at construction, under the same names: distance is the
 * start time and quality the start state code (with mode, priority and passive the permission,
 * importance and location capability then); startTime, sequence, count, enabled and pauseReason
 * describe the current state; timestamp is the background duration.
 */
public final class RequestConfig {
    public ILocationRequestInfo request;
    public int mode;
    public long timestamp;
    public int quality;
    public long distance;
    public int priority;
    public boolean passive;
    public int sequence;
    public long startTime;
    public LocationConstants.PAUSED_BY pauseReason = LocationConstants.PAUSED_BY.UNKNOWN;
    public int count;
    public boolean enabled;
}
