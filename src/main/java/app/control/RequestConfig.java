package app.control;

import android.location.LocationConstants;

import com.android.server.location.nsflp.ILocationRequestInfo;

/**
 * Field holder that RequestSnapshot copies at construction, under the same names: startTime and
 * startCode describe the start state (with permission, importance and locationCapability then);
 * endTime, endCode, endImportance, endLocationCapability and pauseReason describe the current
 * state; backgroundDuration is the background duration.
 */
public final class RequestConfig {
    public ILocationRequestInfo request;
    public int permission;
    public long backgroundDuration;
    public int startCode;
    public long startTime;
    public int importance;
    public boolean locationCapability;
    public int endCode;
    public long endTime;
    public LocationConstants.PAUSED_BY pauseReason = LocationConstants.PAUSED_BY.UNKNOWN;
    public int endImportance;
    public boolean endLocationCapability;
}
