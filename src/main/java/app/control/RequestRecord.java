/*
 * Stores a request together with its registration-time state from a RequestState: status,
 * importance, permission and capability. It also keeps mutable fields for the current status and
 * pausing. updateActiveTime sums the time between a call with active false and the next call with
 * active true. activeSince is -1 while no interval is open, and a background registration opens
 * one at requestTime.
 */
package app.control;

import android.location.LocationConstants;

import com.android.server.location.nsflp.ILocationRequestInfo;

public final class RequestRecord {

    public final ILocationRequestInfo request;

    public final long requestTime;

    public long activeDuration;


    public final int statusCode;
    public int currentStatus;
    public final int importance;
    public int pauseCount;

    public long lastStatusTime;

    public boolean tracking;
    public final boolean locationCapability;

    public final int permission;

    public android.location.LocationConstants.PAUSED_BY pausedBy;

    public long activeSince;


    public RequestRecord(ILocationRequestInfo request, RequestState registered) {
        this.pausedBy = LocationConstants.PAUSED_BY.UNKNOWN;
        // -1 means no interval is open.
        this.activeSince = -1;

        this.request = request;

        this.statusCode = registered.statusCode;
        this.currentStatus = registered.statusCode;
        this.requestTime = registered.timestamp;
        this.lastStatusTime = this.requestTime;


        this.importance = registered.importance;

        request.isSettingsByPass();

        this.locationCapability = registered.locationCapability;

        // permission at request time
        this.permission = registered.permission;

        // A background request opens its interval at requestTime. A foreground one starts with
        // none open.
        if (!registered.foreground) {
            // start timer at request time
            this.activeSince = this.requestTime;
        }
    }


    /**
     * Example: activeSince 1000, then updateActiveTime(4000, true) adds 3000 and closes the
     * interval. Repeated false calls keep the earliest start, and a true call with no open
     * interval changes nothing.
     */
    public final void updateActiveTime(long ts, boolean active) {
        if (active) {
            if (this.activeSince != -1) {
                // add the elapsed interval
                this.activeDuration += ts - this.activeSince;
            }
            this.activeSince = -1;
        } else {
            if (this.activeSince == -1) {
                // start a new interval
                this.activeSince = ts;
            }
        }
    }
}
