/*
 * QcSuplManager variant that starts a fresh session on every TRIGGER and otherwise accepts only
 * states with a higher ordinal than the last one recorded. States from START_TX to POS_FAIL update
 * session times, END_TX and later close the session, and a FAIL message stores the state string as
 * reason if none is set. TRIGGER handling and checkTimeout both go through expireSession, which
 * drops an unfinished session that recorded no failure.
 */
package app.supl;

import android.content.Context;
import android.support.v4.media.session.FlpLog;

public final class QcNewSuplManager extends QcSuplManager {

    public QcNewSuplManager(Context context) {
        super(context);
    }

    @Override
    public final void checkTimeout(long epochMillis) {
        expireSession(epochMillis);
    }

    public final void expireSession(long epochMillis) {
        SuplSession session = sessions.isEmpty() ? null : sessions.getLast();
        if (session != null && session.isActive()) {
            // Expire old session if not completed properly
            session.endSession(epochMillis);
            // lastUpdateTime stays 0 until a failure reason is stored, so a session with neither
            // POS nor a recorded reason is removed instead of kept as an unexplained failure.
            if (!session.isSuccess() && session.lastUpdateTime <= 0L) {
                // Remove the unfinished session from the history
                sessions.remove(session);
            }
        }
    }

    @Override
    public final void setFailureReason(long epochMillis, String errorMsg) {
        SuplSession session = getCurrentSession();
        // First failure wins: an existing reason is left alone.
        if (session != null && "NO_SUPL_ERROR".equals(session.failureReason)) {
            session.failureReason = errorMsg;
            session.lastUpdateTime = epochMillis;
        }
    }

    @Override
    public final SuplState updateState(long epochMillis, SuplState newState) {
        final String TAG = "QcNewSuplManager_FLP";
        FlpLog.info(TAG, "updateNewState, newState=" + newState);
        SuplSession session = getCurrentSession();
        SuplState oldState = session != null ? (SuplState) session.getLastState() : null;
        SuplState messageTrigger = SuplState.TRIGGER;
        // A TRIGGER skips the order check, even though oldState was read from the previous
        // session.
        if (newState == messageTrigger) {
            // Expire old session if not completed properly
            expireSession(epochMillis);
            // Add new Trigger message
            session = new SuplSession(epochMillis);
            sessions.add(session);
        } else if (sessions.isEmpty() || (newState != messageTrigger && (oldState == null || oldState.ordinal() >= newState.ordinal()))) {
            // Reached when no session exists or the state does not advance; e.g. after POS_TX (9),
            // POS (10) passes but START_TX (6) lands here.
            FlpLog.warn(TAG, "Trigger message should be delivered first !!");
            return null;
        }

        session = sessions.getLast();
        if (newState.ordinal() >= 6) {
            // END_TX, END_RX and ATL_CLOSE each call finishSession; repeats keep the first endTime
            // because endSession sets it only once.
            if (newState.ordinal() >= 12) {
                // Terminate if End and atl_close message is recorded
                finishSession(epochMillis, session, oldState);
            } else {
                updateSessionTimes(epochMillis, session, newState);
            }
        }
        // Recorded after the time updates, so the history's last key is this message's time.
        session.recordState(epochMillis, newState);
        return newState;
    }
}
