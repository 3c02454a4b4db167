/*
 * Keeps time spans, from firstTime to lastTime, in a bounded map keyed by start time.
 */
package gnss.motion.history;

import java.util.concurrent.TimeUnit;

import app.collections.BoundedSkipListMap;

import stats.SatelliteInfo;

public final class MotionHistory {
    public final BoundedSkipListMap<Long, Long> intervals = new BoundedSkipListMap<>();

    // only intervals of at least ten seconds are kept
    public final void recordInterval(){
        // Example: firstTime 1000 and lastTime 12000 give 11000 ms, which is stored.
        if (lastTime - (firstTime) >= TimeUnit.SECONDS.toMillis(10)) {
            intervals.putBounded(Long.valueOf(firstTime), Long.valueOf(lastTime));
        }
    }

    public long firstTime, lastTime;
    public SatelliteInfo recorder;

}
