/*
 * Supplies the mapping functions for Map.computeIfAbsent and stream mapping. kind picks the
 * behaviour, and owner is a context object whose type depends on kind. Kind 0 builds a
 * ListenerTypeState, and kind 1 hands out sequential numbers. Any other kind turns a session into
 * a collection: the single app location of a snapshot, or the APP detector's state history values
 * for a GpsSession.
 */
package app.control;

import android.location.LocationConstants;

import app.location.GnssDumpBuilder;
import fusedlocation.state.AppStateDetector;
import app.state.EventCategory;
import session.GpsSession;
import session.SessionSnapshot;
import session.TimedSession;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public final class FunctionDispatcher implements Function {
    public final int kind;
    public final Object owner;

    public FunctionDispatcher(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object apply(Object input) {
        switch (this.kind) {
            case 0:
                LocationConstants.LISTENER_TYPE type = (LocationConstants.LISTENER_TYPE) input;
                // The input key is ignored because owner carries the same listener type:
                // ListenerMonitor passes it both as the map key and here.
                return new ListenerTypeState((LocationConstants.LISTENER_TYPE) owner);
            case 1:
                String key = (String) input;
                // The key is not used, so a counter starting at 0 yields 0, then 1, then 2 on
                // later calls.
                return ((AtomicInteger) owner).getAndIncrement();
            default:
                TimedSession session = (TimedSession) input;
                ((GnssDumpBuilder) owner).getClass();
                Collection listeners;
                // A snapshot contributes only its one app location, while a live GpsSession
                // contributes every value in its APP state history.
                if (session instanceof SessionSnapshot) {
                    listeners = Collections.singletonList(((SessionSnapshot) session).appLocation);
                } else {
                    GpsSession gpsSession = (GpsSession) session;
                    EventCategory category = EventCategory.APP;
                    listeners = ((AppStateDetector) gpsSession.stateMap.get(category)).stateHistory.values();
                }
                return listeners;
        }
    }
}
