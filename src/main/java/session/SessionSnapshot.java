/*
 * Freezes a GpsSession's app snapshot, its start and end times, and the interval and mode in force
 * at its start. modeAt and intervalAt then return those fixed values whatever time is asked.
 */
package session;

import location.request.LocationRequestProxy;

public final class SessionSnapshot extends TimedSession {
    public final LocationRequestProxy appLocation;
    public final long snapshotInterval;
    public final int snapshotMode;

    public SessionSnapshot(GpsSession session) {
        this.appLocation = session.getAppLocation();
        this.startTime = session.startTime;
        this.endTime = session.endTime;
        this.snapshotInterval = session.intervalAt(this.startTime);
        this.snapshotMode = session.modeAt(this.startTime);
    }

    @Override
    public final int modeAt(long time) {
        return this.snapshotMode;
    }

    @Override
    public final long intervalAt(long time) {
        return this.snapshotInterval;
    }
}
