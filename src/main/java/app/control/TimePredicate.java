/*
 * Time-based predicates for stream filtering, with kind choosing the input type and threshold a
 * time in milliseconds. Some kinds use a 24-hour window of 86400000 ms. Kinds 2 and 12 keep items
 * older than one day before threshold, kind 4 keeps inactive SUPL sessions that ended more than a
 * day before it, and kind 11 keeps snapshots that ended at least a day before it. The other kinds
 * compare one time directly.
 */
package app.control;

import com.android.server.location.nsflp.ILocationRequestInfo;
import com.android.server.location.nsflp.LocationRequestInfo;

import java.util.Map;
import java.util.function.Predicate;

import com.sec.location.nsflp2.manager.FusedRequestManager;
import com.sec.location.nsflp2.manager.LocationLogEntry;
import session.GpsSession;
import session.SessionSnapshot;
import session2.Expirable;
import app.supl.SuplSession;

public final class TimePredicate implements Predicate {
    public final int kind;
    public final long threshold;

    public TimePredicate(int kind, long threshold) {
        this.kind = kind;
        this.threshold = threshold;
    }

    @Override
    public final boolean test(Object request) {
        switch (this.kind) {
            case 0:
            case 1:
                if (((ILocationRequestInfo) request).getExpirationTime() < this.threshold) return true;
                break;
            case 2:
                // With a threshold of 100000000 the cutoff is 13600000, so only requests made
                // before then pass.
                if (((ILocationRequestInfo) request).getRequestTime() < this.threshold - 86400000L) return true;
                break;
            case 3:
                // An active request passes regardless of its removed time.
                if (((ILocationRequestInfo) request).getRemovedTime() >= this.threshold || ((ILocationRequestInfo) request).isActiveRequest()) return true;
                break;
            case 4:
                SuplSession suplSession = (SuplSession) request;
                // An active SUPL session never passes. An ended one passes once threshold is more
                // than a day past its end.
                if (!suplSession.isActive() && this.threshold - suplSession.endTime > 86400000L) return true;
                break;
            case 5:
                if (((Expirable) request).isExpired(this.threshold)) return true;
                break;
            case 6:
                if (((Long) ((Map.Entry) request).getKey()).longValue() > this.threshold) return true;
                break;
            case 7:
                if (((Long) ((Map.Entry) request).getKey()).longValue() > this.threshold) return true;
                break;
            case 8:
                if (LocationRequestInfo.sessionStartedSince(this.threshold, (FusedRequestManager) request)) return true;
                break;
            case 9:
                if (((GpsSession) request).startTime >= this.threshold) return true;
                break;
            case 10:
                long endTime = ((GpsSession) request).endTime;
                // A session that has not ended (endTime 0) passes, along with any session that
                // ended by threshold.
                if (endTime == 0 || endTime <= this.threshold) return true;
                break;
            case 11:
                if (this.threshold - ((SessionSnapshot) request).endTime >= 86400000L) return true;
                break;
            case 12:
                if (((LocationLogEntry) request).timestamp < this.threshold - 86400000L) return true;
                break;
            case 13:
            default:
                // Kind 13 and any unknown kind treat the input as a LocationLogEntry.
                if (((LocationLogEntry) request).timestamp > this.threshold) return true;
                break;
        }
        return false;
    }
}
