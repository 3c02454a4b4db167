/*
 * Holds one SUPL session's timing, outcome and time-ordered state history. Zero means "not yet"
 * for endTime, serverTriggerTime and posTime, which is all that isActive, isServerTrigger and
 * isSuccess test. failureReason starts at NO_SUPL_ERROR, which the managers check before replacing
 * it, and toString renders the session for logs.
 */
package app.supl;

import app.collections.BoundedSkipListMap;
import app.state.EventType;
import app.log.CodeNames;
import app.brimevia.model.TimeFormat;

public final class SuplSession {
    public final long startTime;
    public long endTime;

    public long serverTriggerTime = 0;
    public long posTime = 0;
    public String failureReason = "NO_SUPL_ERROR";

    /**
     * Time of the last failureReason change; 0 means none is recorded, which QcNewSuplManager uses
     * to drop unfinished sessions.
     */
    public long lastUpdateTime = 0;
    /**
     * Keyed by epoch millis, so lastKey gives the time of the latest state for the timeout checks.
     */
    public final BoundedSkipListMap<Long, EventType> stateHistory = new BoundedSkipListMap<>();

    public SuplSession(long sessionStartMillis) {
        this.startTime = sessionStartMillis;
    }

    public final EventType getLastState() {
        return stateHistory.isEmpty() ? null : stateHistory.lastEntry().getValue();
    }

    public final boolean isActive() {
        return endTime == 0L;
    }

    public final boolean isServerTrigger() {
        return serverTriggerTime > 0L;
    }

    public final boolean isSuccess() {
        return posTime > 0L;
    }

    /**
     * Only the first call sets endTime; later calls leave it unchanged.
     */
    public final void endSession(long epochMillis) {
        if (endTime == 0L) {
            endTime = epochMillis;
        }
    }

    public final void recordState(long epochMillis, EventType stateOrMessage) {
        stateHistory.putBounded(epochMillis, stateOrMessage);
    }

    @Override
    public final String toString() {
        String baseInfo;
        if (endTime == 0) {
            baseInfo = "Active SUPL session" + ", from " + TimeFormat.format(startTime, "MM-dd.HH:mm:ss.SSS");
        } else {
            StringBuilder builder = new StringBuilder("Completed SUPL session" + ", from ");
            CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", startTime, builder, " to ");
            baseInfo = builder.append(TimeFormat.format(endTime, "MM-dd.HH:mm:ss.SSS")).toString();
        }
        baseInfo = baseInfo +
                " / isServerTrigger=" + isServerTrigger() +
                " / isSuccess=" + isSuccess();

        // A successful session omits its failure reason even if one was stored.
        if (!isSuccess()) {
            baseInfo += " / FailedReason=" + failureReason;
        }
        return baseInfo;
    }
}
