/*
 * Applies one of nine event actions to the target object chosen by mode. Mode 0 empties a
 * provider's active and paused request lists. Mode 1 turns a RequestState into a StatusTracker
 * change. Modes 2 to 5 index an enum value by its name in a manager's map. Mode 6 records a log
 * entry, modes 7 and 8 move GpsSession objects, and any other mode registers a network callback.
 * Both event and target are cast unchecked, so a mismatch between mode and the objects passed
 * throws ClassCastException.
 */
package app.control;

import android.net.ConnectivityManager;
import android.net.NetworkRequest;

import app.gnss.LocationHandler;
import app.brimevia.bigdata.BigdataLogger;
import app.brimevia.bigdata.LogEntry;
import app.brimevia.model.LocationFeature;
import app.brimevia.model.StateMapper;
import app.supl.QcSuplManager;
import app.supl.SuplState;
import com.sec.location.nsflp2.manager.NetworkManager;
import com.sec.location.nsflp2.manager.FusedRequestManager;
import flp.state.DataStateListener;
import flp.state.NetworkType;
import session.GpsSession;
import session.SessionSnapshot;
import xtra.LsiXtraManager;
import xtra.NonQcXtraManager;
import xtra.QcXtraManager;
import xtra.XtraResult;
import xtra.XtraStage;
import xtra.XtraTriggerResult;

import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public final class EventDispatcher implements Consumer {
    /**
     * Selects the branch in accept; it is fixed at construction, so each instance does one kind of
     * work.
     */
    public final int mode;

    /**
     * Receiver of the action, whose runtime type must match what the mode's branch casts it to.
     */
    public final Object target;


    public EventDispatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }


    @Override
    public void accept(Object event) {
        switch (mode) {
            case 0:
                String providerName = (String) event;
                LocationRequestData locationRequestData = (LocationRequestData) target;
                // requireNonNull throws for a provider name that has no list. LocationRequestData
                // seeds lists only for its knownProviders, which is the set it iterates when it
                // uses this mode.
                List active = (List) locationRequestData.activeRequests.get(providerName);
                Objects.requireNonNull(active);
                active.clear();

                List ppl = (List) locationRequestData.pausedRequests.get(providerName);
                Objects.requireNonNull(ppl);
                ppl.clear();

                return;
            case 1:
                RequestState state = (RequestState) event;
                StatusTracker tracker = (StatusTracker) target;
                // getClass() throws NullPointerException on a null target before any field is
                // read.
                tracker.getClass();
                long startTime = state.timestamp;
                // StateMapper.indexOf turns the raw statusCode into the index switched on below.
                // Indexes outside 0 to 5 change nothing.
                int stateInt = StateMapper.indexOf(state.statusCode);
                RequestStatus oversightStatus = RequestStatus.ACTIVE_BG;
                RequestStatus activeStatus = RequestStatus.ACTIVE_FG;
                // The name is misleading: this is the request's foreground flag, which picks
                // ACTIVE_FG when true and ACTIVE_BG when false.
                boolean oversight = state.foreground;

                switch (stateInt) {
                    case 0:
                    case 1:
                        // Indexes 0 and 1 add a reference. Example: refCount 0, then two index 0
                        // events give refCount 2 and one ACTIVE_FG change, because updateStatus
                        // skips a repeated status.
                        tracker.refCount++;
                        tracker.updateStatus(startTime, (oversight) ? activeStatus : oversightStatus);
                        break;
                    case 3:
                        tracker.updateStatus(startTime, RequestStatus.PAUSED);
                        break;
                    case 4:
                        // Continuing the example, two index 4 events take refCount from 2 to 1 and
                        // then to 0. Only the second one records REMOVE.
                        int count = --tracker.refCount;

                        if (count == 0) {
                            tracker.updateStatus(startTime, RequestStatus.REMOVE);
                        }
                        break;
                    // Indexes 2 and 5 record FG or BG without touching refCount.
                    case 2:
                    case 5:
                        tracker.updateStatus(startTime, (oversight) ? activeStatus : oversightStatus);
                }
                return;
            case 2:
                // Modes 2 to 5 key each value by name(), so a repeated name replaces the earlier
                // entry.
                SuplState serverInfo = (SuplState) event;
                ((QcSuplManager) target).codeToState.put(serverInfo.name(), serverInfo);
                return;
            case 3:
                XtraResult xtra = (XtraResult) event;
                ((LsiXtraManager) target).statusByName.put(xtra.name(), xtra);
                return;
            case 4:
                XtraTriggerResult trigger = (XtraTriggerResult) event;
                ((NonQcXtraManager) target).statusByName.put(trigger.name(), trigger);
                return;
            case 5:
                XtraStage xtraStage = (XtraStage) event;
                ((QcXtraManager) target).stateByName.put(xtraStage.name(), xtraStage);
                return;
            case 6:
                LogEntry entry = (LogEntry) event;
                LocationHandler handler = (LocationHandler) target;
                handler.getClass();
                LocationFeature feature = entry.feature;
                String entryStr = entry.toString();
                BigdataLogger logger = handler.dailyLogStore;
                logger.getClass();
                // Only features in SPECIAL_FEATURES are kept as strings in dailyLogs. sendLog runs
                // for every entry.
                if (BigdataLogger.SPECIAL_FEATURES.contains(feature)) {
                    logger.dailyLogs.add(entryStr);
                }
                logger.sendLog(feature, null, entry.data);
                return;
            // Appends the session at the tail of the deque.
            case 7:
                ((Deque) target).add((GpsSession) event);
                return;
            case 8: {
                GpsSession session = (GpsSession) event;
                FusedRequestManager manager = (FusedRequestManager) target;
                // The snapshot is taken before removal, so invalidSessions keeps the session's
                // state as it was at this point.
                manager.invalidSessions.add(new SessionSnapshot(session));
                manager.sessions.remove(session);
                return;
            }
            default: {
                NetworkType client = (NetworkType) event;
                NetworkManager manager = (NetworkManager) target;
                manager.getClass();
                // The new listener is stored on the client before registration, so the same object
                // is the one registered.
                client.callback = new DataStateListener(client, manager);
                // Requests the client's transport type plus capability constant 12.
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(client.transport)
                        .addCapability(12)
                        .build();

                ConnectivityManager.NetworkCallback callback = client.callback;
                // manager is passed as the Handler argument, so callbacks are delivered on its
                // looper.
                manager.connectivityManager.registerNetworkCallback(request, callback, manager);
                return;
            }
        }
    }
}
