/*
 * QcSuplManager variant that marks a session failed provisionally at each setup state until
 * SSL_Authentication clears it, and tracks whether an ATL connection is open. When a TRIGGER
 * arrives while the previous session is still open, that session is closed with a failure code.
 * FAIL messages are ignored, and checkTimeout chooses between ABORT and the stored reason before
 * ending the session.
 */
package app.supl;

import app.state.EventType;

import android.content.Context;
import android.support.v4.media.session.FlpLog;

public final class QcOldSuplManager extends QcSuplManager {
    /**
     * When true, a TRIGGER arriving while atlOpened is true gets ATL_CLOSE_FAIL appended to its
     * failure text.
     */
    public boolean closeFailEnabled;
    /**
     * Set by ATL_OPEN and cleared by ATL_CLOSE; it is carried across sessions.
     */
    public boolean atlOpened;

    public QcOldSuplManager(Context context) {
        super(context);
    }

    /**
     * Failure strings from FAIL messages are discarded in this variant.
     */
    @Override
    public final void setFailureReason(long epochMillis, String errorMsg) {
    }

    @Override
    public final SuplState updateState(long epochMillis, SuplState newState) {
        final String TAG = "QcOldSuplManager_FLP";
        FlpLog.info(TAG, "updateNewState, newState=" + newState);
        SuplSession session = getCurrentSession();
        SuplState oldState = session != null ? (SuplState) session.getLastState() : null;
        SuplState sttrigger = SuplState.TRIGGER;
        if (newState == sttrigger) {
            // Expire old session if not completed properly
            if (!sessions.isEmpty()) {
                session = sessions.getLast();
                if (session.isActive()) {
                    FlpLog.warn("SuplManager_FLP", "Previous session was still opened");
                    session.endSession(epochMillis);
                    if (!session.isSuccess() && "NO_SUPL_ERROR".equals(session.failureReason)) {
                        EventType state = session.getLastState();
                        // Example: left open after DNS_Query (code 3) gives code 34; with no
                        // recorded state, 4.
                        session.failureReason = describeError(state != null ? state.getCode() * 10 + 4 : 4);
                        session.lastUpdateTime = epochMillis;
                    }
                }
            }

            // Start new session
            session = new SuplSession(epochMillis);
            sessions.add(session);

        } else if (sessions.isEmpty() || (newState != sttrigger && (oldState == null || oldState.ordinal() >= newState.ordinal()))) {
            FlpLog.warn(TAG, "Trigger message should be delivered first !!");
            return null;
        }

        session = sessions.getLast();
        // Setup states up to SSL_Authentication land here; each of them except SSL_Authentication
        // stores a provisional failure.
        if (newState.ordinal() < 6) {
            if (newState.equals(SuplState.SSL_Authentication)) {
                // SSL success
                session.failureReason = "NO_SUPL_ERROR";
                // Resetting lastUpdateTime to 0 marks that no failure is currently recorded.
                session.lastUpdateTime = 0L;
            } else {
                // Example: DNS_Query (ordinal 3) gives code 42, and TRIGGER (1) gives 22.
                String errorMessage = describeError((newState.ordinal() + 1) * 10 + 2);
                if (sttrigger == newState && closeFailEnabled) {
                    errorMessage += atlOpened ? "(" + "ATL_CLOSE_FAIL" + ")" : "";
                }
                session.failureReason = errorMessage;
                session.lastUpdateTime = epochMillis;
            }
            if (newState == SuplState.ATL_OPEN) {
                atlOpened = true;
            }
        } else if (newState.ordinal() >= 12) {
            finishSession(epochMillis, session, oldState);
            if (newState == SuplState.ATL_CLOSE) {
                atlOpened = false;
            }
        } else {
            // START_TX through POS_FAIL.
            updateSessionTimes(epochMillis, session, newState);
        }
        session.recordState(epochMillis, newState);
        return newState;
    }

    @Override
    public final void checkTimeout(long epochMillis) {
        SuplSession session = sessions.isEmpty() ? null : sessions.getLast();
        if (session != null && session.isActive()) {
            // Expire old session if not completed properly
            if (!session.isSuccess()
                    /* ABORT within 10000L of the last state (or)
                     * no error recorded after server trigger
                     */
                    && ((session.isServerTrigger() || session.stateHistory.isEmpty() ||
                    epochMillis - session.stateHistory.lastKey() <= 10000L) &&
                    (!session.isServerTrigger() || "NO_SUPL_ERROR".equals(session.failureReason)))){
                // Example: a session that is not server-triggered, with its last state at 1000 and
                // a check at 15000, is 14000 ms stale and keeps its setup-step reason. A
                // server-triggered session gets ABORT only if no reason was stored.
                session.failureReason = "ABORT";
                session.lastUpdateTime = epochMillis;
            }
            session.endSession(epochMillis);
        }
    }
}
