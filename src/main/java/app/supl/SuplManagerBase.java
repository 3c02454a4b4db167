/*
 * Common state for the SUPL managers: a bounded history of sessions whose last entry is the
 * current one, plus the time of the last POS fix; subclasses implement message handling and
 * timeout closing.
 */
package app.supl;

import app.collections.BoundedDeque;
import app.state.EventType;

public abstract class SuplManagerBase {
    private static final int SUPL_HISTORY_BUFFER = 60 * 60 * 24;

    // History of SUPL sessions
    public final BoundedDeque<SuplSession> sessions = new BoundedDeque<>(SUPL_HISTORY_BUFFER);
    /**
     * Written by QcSuplManager.updateSessionTimes on a session's first POS and kept across
     * sessions.
     */
    public long lastPosTime = 0;

    public abstract EventType onSuplMessage(long elapsedMillis, String code, String data);

    public abstract void checkTimeout(long forcedEpochMillis);

    /**
     * Returns the last session even after it has ended, so callers check isActive.
     */
    public final SuplSession getCurrentSession() {
        return sessions.isEmpty() ? null : sessions.getLast();
    }
}
