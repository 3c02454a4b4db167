/*
 * Groups the mutable satellite status state. satelliteInfo is filled in place. cn0Queue uses
 * reverse order, so poll returns the largest C/N0 first and the top six or four can be taken off
 * for the averages. lastSnapshot is reassigned rather than mutated, which is why it alone is not
 * final.
 */
package gnss.motion.history;

import java.util.Collections;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;

import stats.SatelliteInfo;

/**
 * Satellite status state of LsiMessageHandler(3): the summary being filled, the C/N0 queue (largest
 * first) it is computed from, the last finished summary, and an all-zero summary for "no
 * satellite".
 */
public final class SessionHolder {
    /** GnssStatus constellation types counted: GPS (1), GLONASS (3), BeiDou (5), Galileo (6). */
    public static final Set<Integer> constellations = new HashSet<>(java.util.Arrays.asList(1, 3, 5, 6));

    public final SatelliteInfo satelliteInfo = new SatelliteInfo();
    public final PriorityQueue<Integer> cn0Queue = new PriorityQueue<>(Collections.reverseOrder());
    public SatelliteInfo lastSnapshot = new SatelliteInfo();
    public final SatelliteInfo noSatelliteSummary = new SatelliteInfo();
}
