/*
 * Extracts a long sort or filter key from one of several object types, chosen by kind: times,
 * intervals, counts or map entry parts. Each kind casts its argument to a single type, so a
 * mismatched object throws ClassCastException.
 */
package app.filter;

import app.control.RequestSnapshot;
import app.control.RequestState;
import app.log.SatSample;

import assertion.AssertLogEntry;

import com.android.server.location.nsflp.ILocationRequestInfo;

import model.TimingRecord;

import session.TimedSession;

import java.util.Map;
import java.util.function.ToLongFunction;

public final class LongExtractor implements ToLongFunction {
    public final int kind;

    public LongExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object target) {
        switch (this.kind) {
            case 0:
                return ((DistanceSample) target).time;
            case 1:
                return ((ILocationRequestInfo) target).getInterval();
            case 2:
                return ((ILocationRequestInfo) target).getRequestTime();
            case 3:
                return ((RequestSnapshot) target).startTime;
            case 4:
                return ((SatSample) target).timestamp;
            case 5:
                return ((Long) ((Map.Entry) target).getKey()).longValue();
            case 6:
                return ((TimedSession) target).startTime;
            case 7:
                return -((TimingRecord) target).requestCount;
            case 8:
                return ((RequestState) target).timestamp;
            case 9:
                return ((AssertLogEntry) target).time;
            case 10: {
                // Background requests count with an interval of at least ten minutes
                ILocationRequestInfo info = (ILocationRequestInfo) target;
                if (!info.isForeground()) {
                    // Example: a background request with a 60000 ms interval yields 600000, while
                    // one with 900000 keeps 900000.
                    return Math.max(info.getInterval(), 600000L);
                }
                return info.getInterval();
            }
            default:
                // Every kind above 10 lands here and unboxes the entry's value as a Long.
                return ((Long) ((Map.Entry) target).getValue()).longValue();
        }
    }
}
