/*
 * Predicate that keeps objects whose time falls in a window from start to end; the mode picks the
 * object type and how the bounds apply. Modes 0 and 2 include both ends and mode 1 excludes end.
 * The last two modes test GPS sessions for overlap with the window or for lying inside it.
 */
package app.filter;

import app.log.SatSample;

import session.GpsSession;

import java.util.Map;
import java.util.function.Predicate;

public final class RangeFilter implements Predicate {
    public final int mode;
    public final long start;
    public final long end;

    /**
     * Arguments come as start, end, mode. Swapping start and end leaves modes 0 to 2 with an empty
     * window.
     */
    public RangeFilter(long start, long end, int mode) {
        this.mode = mode;
        this.start = start;
        this.end = end;
    }

    @Override
    public final boolean test(Object target) {
        switch (this.mode) {
            case 0: {
                DistanceSample sample = (DistanceSample) target;
                if (sample.time < this.start) {
                    return false;
                }
                if (sample.time > this.end) {
                    return false;
                }
                break;
            }
            case 1: {
                Map.Entry entry = (Map.Entry) target;
                // Half-open window: with start 100 and end 200, a key of 200 is rejected, whereas
                // mode 0 would keep a time of 200.
                if (((Long) entry.getKey()).longValue() < this.start) {
                    return false;
                }
                if (((Long) entry.getKey()).longValue() >= this.end) {
                    return false;
                }
                break;
            }
            case 2: {
                SatSample sample = (SatSample) target;
                if (sample.timestamp < this.start) {
                    return false;
                }
                if (sample.timestamp > this.end) {
                    return false;
                }
                break;
            }
            // Keeps sessions that overlap the window: active set or endTime after start, and
            // startTime before end.
            case 3: {
                GpsSession session = (GpsSession) target;
                if (!(session.active || session.endTime > this.start)) {
                    return false;
                }
                if (session.startTime >= this.end) {
                    return false;
                }
                break;
            }
            // Keeps sessions inside the window: startTime at or after start, and endTime at or
            // before end unless active is set.
            default: {
                GpsSession session = (GpsSession) target;
                if (session.startTime < this.start) {
                    return false;
                }
                if (session.endTime > this.end && !session.active) {
                    return false;
                }
                break;
            }
        }
        return true;
    }
}
