/*
 * Tracks SUPL sessions from named message strings. The constructor indexes every SuplEvent by its
 * event name and loads the accepted state and error strings from resources. onSuplMessage
 * validates each incoming pair and drives the last session in the shared sessions deque. A START
 * with no open session creates a session, later events must have a higher ordinal than the last
 * one recorded, and any non-empty error string ends the session as failed. checkTimeout closes a
 * session left open, and rejected input is logged and yields null.
 */
package app.supl;

import com.sec.location.nsflp2.R;
import app.filter.RequestFilter;
import app.state.EventType;

import android.content.Context;
import android.support.v4.media.session.FlpLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

public final class LsiSuplManager extends SuplManagerBase {
    /**
     * Keyed by SuplEvent.eventName; a state string must match an event name here as well as appear
     * in allowedStates.
     */
    public final HashMap<String, SuplEvent> eventsByName = new HashMap<>();

    public final Set<String> allowedStates;
    public final Set<String> allowedEvents;

    public LsiSuplManager(Context context) {
        for (SuplEvent message : SuplEvent.values()) {
            eventsByName.put(message.eventName, message);
        }
        // Only resource entries that pass the RequestFilter are kept as acceptable state strings.
        allowedStates = (Set<String>) Arrays.stream(
                context.getResources().getStringArray(R.array.lsi_supl_messages))
                .filter(new RequestFilter(17))
                .collect(Collectors.toSet());
        // A non-empty event string must be in this set; an empty event means no error.
        allowedEvents = (Set<String>) Arrays.stream(
                context.getResources().getStringArray(R.array.lsi_supl_errors))
                .filter(new RequestFilter(17))
                .collect(Collectors.toSet());
    }

    @Override
    public final void checkTimeout(long epochMillis) {
        SuplSession session = getCurrentSession();
        if (session == null || !session.isActive()) {
            return;
        }

        // A session that reached POS keeps its reason, otherwise it is overwritten. Example: last
        // state POSINIT (code 2) at 5000 and a check at 20000 gives 15000 >= 10000, so
        // Undefined(2); a check at 12000 gives ABORT.
        if (!session.isSuccess()) {
            session.failureReason =
                    (session.stateHistory.isEmpty() ||
                            epochMillis - session.stateHistory.lastKey() >= 10000L)
                    ? session.getLastState() != null
                      ? "Undefined(" + session.getLastState().getCode() + ")"
                      : "NO_SUPL_STATE"
                    : "ABORT";
            session.lastUpdateTime = epochMillis;
        }
        // Runs whether or not the session succeeded; endSession keeps an earlier endTime.
        session.endSession(epochMillis);
    }

    @Override
    public final EventType onSuplMessage(long epochMillis, String state, String event) {
        final String TAG = "LsiSuplManager_FLP";

        // Both strings are required, the state must be allowed and name a SuplEvent, and the event
        // must be empty or an allowed error.
        if (state == null || event == null || !allowedStates.contains(state)
                || eventsByName.get(state) == null
                || !(event.isEmpty() || allowedEvents.contains(event))) {
            FlpLog.warn(TAG, "Not allowed undefined message, state=" + state + " / event=" + event);
            return null;
        }

        SuplEvent suplEvent = eventsByName.get(state);
        SuplEvent startEvent = SuplEvent.START;
        SuplEvent endEvent = SuplEvent.END;
        // Only START opens a session when there is none or the last one has ended; other events
        // fall through to the checks below.
        if (sessions.isEmpty() || !sessions.getLast().isActive()) {
            if (suplEvent == startEvent) {
                // Create new SuplSession
                SuplSession session = new SuplSession(epochMillis);
                sessions.add(session);

                // A non-empty event on the first message records END instead of START, so the new
                // session is created already failed with that event as its reason.
                EventType recordEvent = event.isEmpty() ? startEvent : endEvent;
                session.recordState(epochMillis, recordEvent);
                if (endEvent == recordEvent) {
                    // Session is failed in first message
                    session.failureReason = event;
                    session.lastUpdateTime = epochMillis;
                    session.endSession(epochMillis);
                }
                return recordEvent;
            }
        }

        // Example: with an active session whose last state is POSINIT (ordinal 2), POS (3) is
        // accepted while RESPONSE (1) is rejected and reaches the warning below.
        if (!sessions.isEmpty() && suplEvent != null) {
            // Errors are always accepted; otherwise events must move forward in the active session
            if (!event.isEmpty() || (!sessions.getLast().isActive()
                    ? suplEvent.ordinal() <= 0
                    : sessions.getLast().getLastState() != null
                      && suplEvent.ordinal() > ((SuplEvent) sessions.getLast().getLastState()).ordinal())) {
                SuplSession session = sessions.getLast();
                if (!event.isEmpty()) {
                    // Event is exist : error case
                    session.recordState(epochMillis, endEvent);
                    session.failureReason = event;
                    session.lastUpdateTime = epochMillis;
                    session.endSession(epochMillis);
                    // Returning END tells the caller the session closed with an error.
                    suplEvent = endEvent;
                } else {
                    // Ordinal 1 is RESPONSE and marks the server trigger, 3 is POS and marks
                    // success, 4 is END and closes the session; POSINIT is only recorded.
                    switch (suplEvent.ordinal()) {
                        case 1 -> session.serverTriggerTime = epochMillis;
                        case 3 -> session.posTime = epochMillis;
                        case 4 -> session.endSession(epochMillis);
                    }
                    session.recordState(epochMillis, suplEvent);
                }
                return suplEvent;
            }
        }

        FlpLog.warn(TAG, "Not allowed message as sequence, state=" + state + " / event=" + event);
        return null;
    }
}
