/*
 * Maps a GpsSession to how long it overlaps the interval from start to end, as reported by
 * getOverlapDuration.
 */
package app.location.collect;

import session.GpsSession;

import java.util.function.ToLongFunction;

public final class MetricLongMapper implements ToLongFunction {
    public final long end;
    public final int kind;
    public final long start;

    public MetricLongMapper(long start, long end, int kind) {
        this.kind = kind;
        this.start = start;
        this.end = end;
    }

    @Override
    public final long applyAsLong(Object obj) {
        // Both branches make the same call, so kind does not change the result.
        switch (this.kind) {
            case 0:
                GpsSession gpsSession = (GpsSession) obj;
                return gpsSession.getOverlapDuration(this.start, this.end);
            default:
                GpsSession gpsSession2 = (GpsSession) obj;
                return gpsSession2.getOverlapDuration(this.start, this.end);
        }
    }
}
