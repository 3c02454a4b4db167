/*
 * Shared base for both Qc managers: it turns raw SUPL messages into SuplState transitions or
 * failure codes and supplies the helpers that time and close sessions. onSuplMessage routes a null
 * state to numeric error handling, a FAIL event to the subclass's setFailureReason, and anything
 * else through codeToState to the subclass's updateState. Failure texts are looked up by a base
 * number times ten plus a suffix, and a reason is replaced only while it is still NO_SUPL_ERROR.
 */
package app.supl;

import com.sec.location.nsflp2.R;
import app.control.EventDispatcher;
import app.state.EventType;

import android.content.Context;
import android.support.v4.media.session.FlpLog;

import java.util.Arrays;
import java.util.HashMap;

public abstract class QcSuplManager extends SuplManagerBase {
    /**
     * A message state string missing from this map makes onSuplMessage return null without
     * touching any session.
     */
    public final HashMap<String, SuplState> codeToState;
    public final HashMap<Integer, String> errorMessages;
    /**
     * Evaluated while this constructor runs, but instanceof sees the runtime subclass, so
     * QcNewSuplManager gets its own tag and every other subclass the old one.
     */
    public final String TAG = (this instanceof QcNewSuplManager) ? "QcNewSuplManager_FLP" : "QcOldSuplManager_FLP";

    public QcSuplManager(Context context) {
        codeToState = new HashMap<>();

        errorMessages = new HashMap<>();
        for (String message : context.getResources().getStringArray(R.array.qc_supl_errors)) {
            if (message != null && !message.isEmpty()) {
                // Each non-empty entry must read code;message; a missing ';' or a non-numeric code
                // throws and aborts construction.
                String[] array = message.split(";");
                errorMessages.put(Integer.parseInt(array[0]), array[1]);
            }
        }

        Arrays.stream(SuplState.values()).forEach(new EventDispatcher(2, this));
    }

    public abstract void setFailureReason(long epochMillis, String message);

    public abstract SuplState updateState(long epochMillis, SuplState newState);

    @Override
    public final EventType onSuplMessage(long epochMillis, String state, String event) {
        if (state == null) {
            // Without a state the event carries a numeric error code
            FlpLog.info(TAG, "updateSuplData, supl errorCode=" + event);
            try {
                // Integer.parseInt also throws NumberFormatException for a null event, so that
                // case is only logged.
                int errorCode = Integer.parseInt(event);
                SuplSession session = getCurrentSession();
                // Example: errorCode 7 becomes key 71, or Qc_Supl_Undefined(71) when the table
                // lacks it.
                if (session != null && "NO_SUPL_ERROR".equals(session.failureReason)) {
                    session.failureReason = describeError(errorCode * 10 + 1);
                    session.lastUpdateTime = epochMillis;
                }
            } catch (NumberFormatException e) {
                FlpLog.warn(TAG, "Failed to convert to number of error code, " + event);
            }
        } else {
            if ("FAIL".equals(event)) {
                // The given state failed
                FlpLog.info(TAG, "updateSuplData, data errorState=" + state);
                // The failed state string itself is passed as the reason; each subclass decides
                // whether to keep it.
                setFailureReason(epochMillis, state);
            } else {
                // Transition to the given state
                SuplState suplState = codeToState.get(state);
                if (suplState != null) {
                    return updateState(epochMillis, suplState);
                }
            }
        }
        // Errors and unknown states return null; only a transition accepted by updateState returns
        // a state.
        return null;
    }

    public final String describeError(Integer errorCode) {
        // Code 3 maps to ABORT before the table is consulted.
        if (errorCode == 3) {
            return "ABORT";
        } else {
            return errorMessages.getOrDefault(errorCode, "Qc_Supl_Undefined(" + errorCode + ")");
        }
    }

    /**
     * Subclasses call this for START_TX through POS_FAIL. The first such state marks the server
     * trigger, POS records success and the shared lastPosTime once, and POS_FAIL stores code 9991
     * if no reason exists.
     */
    public final void updateSessionTimes(long epochMillis, final SuplSession session, final SuplState newState) {
        if (!session.isServerTrigger()) {
            session.serverTriggerTime = epochMillis;
        }
        if (newState == SuplState.POS && !session.isSuccess()) {
            lastPosTime = epochMillis;
            session.posTime = epochMillis;
        } else if (newState == SuplState.POS_FAIL && "NO_SUPL_ERROR".equals(session.failureReason)) {
            session.failureReason = describeError(9991);
            session.lastUpdateTime = epochMillis;
        }
    }

    public final void finishSession(long epochMillis, SuplSession session, SuplState oldState) {
        // Uses an existing endTime when the session was already closed, else the current time.
        FlpLog.debug("Supl session is finished, duration=" +
                ((session.endTime == 0L ? epochMillis : session.endTime) - session.startTime));
        session.endSession(epochMillis);
        if (!session.isSuccess() && "NO_SUPL_ERROR".equals(session.failureReason)) {
            // Example: finishing after END_TX (ordinal 12) without POS gives code 124; with no
            // previous state the code is 4.
            session.failureReason = describeError(oldState != null ? oldState.ordinal() * 10 + 4 : 4);
            session.lastUpdateTime = epochMillis;
        }
    }
}
