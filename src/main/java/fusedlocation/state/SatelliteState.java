/*
 * Classifies satellite signal conditions from a seven-value report into states such as OUTDOOR,
 * MILD_INDOOR, DEEP_INDOOR, SHADOW or NO_SATELLITE. computeStateDuration classifies with
 * classifySignal and re-checks with stricter or looser thresholds when the result differs from the
 * current state. It holds INIT for the first 3 seconds and, when values[6] is 1, commits a change
 * only after it repeats. The new state is entered at the chosen time, which may be backdated, and
 * that time is returned; otherwise -1.
 */
package fusedlocation.state;

import android.support.v4.media.session.FlpLog;
import app.collections.BoundedSkipListMap;
import app.state.SessionState;
import app.state.StateTracker;

import java.util.AbstractMap;
import java.util.Map;

public final class SatelliteState extends StateTracker {
    public final BoundedSkipListMap history = new BoundedSkipListMap();
    public int maxSatellites = 0;
    public SessionState pendingState;
    public int stableCount = 0;
    public long startTime = 0L;

    /**
     * values[1] is the signal level, values[2] the satellite count and values[3] to values[5] the
     * counts tested for each tier. Example with offsets 0 and 0: level 36 with values[3] at 6
     * gives OUTDOOR; with offsets 2 and 1 the same report needs level 37 and 7, so it fails the
     * OUTDOOR test.
     */
    public static SessionState classifySignal(int levelOffset, int countOffset, Integer... values) {
        int level = values[1];
        int count = values[2];
        if (count == 0) {
            return SessionState.NO_SATELLITE;
        } else if (level >= levelOffset + 35 && values[3] >= countOffset + 6) {
            return SessionState.OUTDOOR;
        } else if (level >= levelOffset + 30 && values[4] >= countOffset + 4) {
            return SessionState.MILD_INDOOR;
        } else {
            return level >= levelOffset + 25 && values[5] >= countOffset + 4 ? SessionState.DEEP_INDOOR : SessionState.SHADOW;
        }
    }

    @Override
    public final void onTick(long time) {
        this.enterState(time, SessionState.INIT);
        this.startTime = time;
    }

    @Override
    public final long computeStateDuration(long time, Integer... values) {
        if (values.length != 7) {
            FlpLog.warn("SatelliteState_FLP", "Invalid parameters");
            return -1L;
        } else {
            int satellites = values[2];
            this.maxSatellites = Math.max(this.maxSatellites, satellites);
            SessionState classified = classifySignal(0, 0, values);
            SessionState candidate = classified;
            // hysteresis: moving to a higher state needs stronger signals, moving lower needs weaker ones
            if (classified.ordinal() > this.currentState.getCode()) {
                candidate = classifySignal(2, 1, values);
            } else if (classified.ordinal() < this.currentState.getCode()) {
                candidate = classifySignal(-2, -1, values);
            }

            // Whole seconds since the last tick, used to keep INIT for the first 3 seconds unless
            // the candidate's ordinal is above 3.
            long elapsedSeconds = (time - this.startTime) / 1000L;
            Map.Entry entry;
            if (this.currentState.equals(SessionState.INIT) && elapsedSeconds <= 3L && candidate.ordinal() <= 3) {
                StringBuilder message = new StringBuilder();
                message.append("time diff = ");
                message.append(elapsedSeconds);
                message.append(", need more time to track satellites. set INIT state");
                FlpLog.debug(message.toString());
                entry = new AbstractMap.SimpleEntry<>(Long.valueOf(time), SessionState.INIT);
            } else if (this.currentState == candidate) {
                entry = new AbstractMap.SimpleEntry<>(Long.valueOf(time), this.currentState);
            } else if (values[6] == 1) {
                // A differing candidate must repeat: the first sighting sets pendingState with
                // stableCount 0, and three more matching reports raise it to 3, at which point the
                // change is entered 3000 earlier. A candidate with ordinal 1 is entered at once.
                if (this.pendingState == candidate) {
                    this.stableCount = this.stableCount + 1;
                    if (this.stableCount >= 3) {
                        entry = new AbstractMap.SimpleEntry<>(Long.valueOf(time - 3000L), candidate);
                    } else {
                        entry = new AbstractMap.SimpleEntry<>(Long.valueOf(time), this.currentState);
                    }
                } else {
                    this.stableCount = 0;
                    this.pendingState = candidate;
                    if (candidate.ordinal() == 1) {
                        entry = new AbstractMap.SimpleEntry<>(Long.valueOf(time), candidate);
                    } else {
                        entry = new AbstractMap.SimpleEntry<>(Long.valueOf(time), this.currentState);
                    }
                }
            } else {
                // When values[6] is not 1, a differing candidate is entered immediately.
                this.stableCount = 0;
                entry = new AbstractMap.SimpleEntry<>(Long.valueOf(time), candidate);
            }

            if (!this.currentState.equals(entry.getValue())) {
                long stateTime = (Long)entry.getKey();
                this.enterState(stateTime, (SessionState)entry.getValue());
                return stateTime;
            } else {
                return -1L;
            }
        }
    }
}
