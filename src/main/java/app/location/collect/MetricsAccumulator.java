package app.location.collect;

import app.filter.RangeFilter;

import flp.state.FilterPredicate;

import gnss2.SessionCounters;

import session.GpsSession;

import session.SessionTransition;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Adds each session's counts into the shared totals. Sessions starting at or after threshold
 * contribute transition counts, and older sessions contribute their stored counters.
 */
public final class MetricsAccumulator implements Consumer {
    public final long threshold;
    public final SessionCounters totals;
    public final long window;

    public MetricsAccumulator(long threshold, SessionCounters totals, long window) {
        this.threshold = threshold;
        this.totals = totals;
        this.window = window;
    }

    @Override
    public final void accept(Object obj) {
        GpsSession gpsSession = (GpsSession) obj;
        long startTime = gpsSession.startTime;
        long threshold = this.threshold;
        // A session starting exactly at threshold takes the transition-count path.
        if (startTime >= threshold) {
            long window = this.window;
            ConcurrentSkipListMap satellitePool = gpsSession.satellitePool;
            // Counts ENTER transitions in the satellite pool that pass the range filter built from
            // window and threshold. This count goes to tunnelCount.
            Stream stream = satellitePool.entrySet().stream().filter(new FilterPredicate(1, SessionTransition.ENTER));
            long count = stream.filter(new RangeFilter(window, threshold, 1)).count();
            // Counts RECOVERY transitions under the same filter; this count goes to
            // longTunnelCount.
            long count2 = satellitePool.entrySet().stream().filter(new FilterPredicate(1, SessionTransition.RECOVERY)).filter(new RangeFilter(window, threshold, 1)).count();
            SessionCounters sessionCounters = this.totals;
            // Plain read-add-write on shared fields, so one totals object must not be updated from
            // several threads at once.
            sessionCounters.tunnelCount = count + sessionCounters.tunnelCount;
            sessionCounters.longTunnelCount = count2 + sessionCounters.longTunnelCount;
            return;
        }
        // Older sessions add their stored counters instead, e.g. 3 fixes and 1 loss add 3 to
        // tunnelCount and 1 to longTunnelCount.
        long fixCount = gpsSession.fixCount;
        long lostCount = gpsSession.lostCount;
        SessionCounters sessionCounters2 = this.totals;
        sessionCounters2.tunnelCount = fixCount + sessionCounters2.tunnelCount;
        sessionCounters2.longTunnelCount = lostCount + sessionCounters2.longTunnelCount;
    }
}
