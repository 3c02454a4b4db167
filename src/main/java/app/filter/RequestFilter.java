/*
 * Predicates for stream filters over location requests, state enums, map entries and GPS sessions,
 * with kind choosing both the input type and the test. Passing the wrong type for a kind throws
 * ClassCastException. Some kinds are built from others: kind 23 uses kinds 10 and 11, and kind 24
 * uses kind 5.
 */
package app.filter;

import android.content.pm.PackageInfo;
import android.support.v4.media.session.FlpLog;

import com.android.server.location.nsflp.ILocationRequestInfo;

import app.log.FilteredHandler;
import app.brimevia.model.LocationPolicy;
import app.brimevia.model.SessionEvent;
import app.state.EventCategory;
import app.state.EventType;
import app.state.FixState;
import app.state.ScreenState;
import app.state.SessionState;
import app.state.SpeedState;
import common.Pair;
import location.request.LocationRequestProxy;
import session.GpsSession;

import java.util.Map;
import java.util.function.Predicate;

public final class RequestFilter implements Predicate {
    public final int kind;

    public RequestFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object arg) {
        switch (this.kind) {
            case 0:
                ILocationRequestInfo info = (ILocationRequestInfo) arg;
                // Kind 0 accepts fused and network, and kind 2 accepts fused and GMS_FUSED, while
                // kind 14 rejects only GMS_FUSED.
                return info.getProvider().equals("fused") || info.getProvider().equals("network");
            case 1:
                return !((ILocationRequestInfo) arg).getPackageName().contains("com.sec.location.nsflp");
            case 2:
                return ((ILocationRequestInfo) arg).getProvider().equals("fused") || ((ILocationRequestInfo) arg).getProvider().equals("GMS_FUSED");
            case 3:
                return !((ILocationRequestInfo) arg).getPackageName().contains("com.sec.location.nsflp");
            case 4:
                return ((EventType) arg).equals(FixState.LOST);
            case 5:
                return ScreenState.OFF.equals(((ScreenState) arg));
            case 6:
                // Entries with a count of 0 or 1 pass; 2 and above fail.
                return ((Integer) ((Map.Entry) arg).getValue()).intValue() < 2;
            case 7:
                return ((SessionState) arg) != SessionState.INIT;
            case 8:
                return ((EventType) arg).equals(FixState.TRACKING);
            case 9:
                return ((EventType) arg).equals(SpeedState.OVER_45);
            case 10:
                return SessionState.INIT != ((SessionState) arg);
            case 11:
                return !GpsSession.isFixStage(((SessionState) arg));
            case 12:
                return GpsSession.isLostStage(((SessionState) arg));
            case 13:
                return GpsSession.isFixStage(((SessionState) arg));
            case 14:
                return !"GMS_FUSED".equals(((ILocationRequestInfo) arg).getProvider());
            case 15:
                LocationRequestProxy proxy = (LocationRequestProxy) arg;
                // All three must hold: the request is high-power, its package is in
                // LocationPolicy.primaryEncodedSet, and the whitelisted flag is set.
                return proxy.delegate.isHighPowerRequest() && LocationPolicy.primaryEncodedSet.contains(proxy.getPackageName()) && proxy.isWhitelisted == true;
            case 16:
                return ((LocationRequestProxy) arg).isDummy == true;
            case 17:
                // Null and empty strings both fail; kind 21 repeats this same test.
                return (String) arg != null && !((String) arg).isEmpty();
            case 18:
                // A null value fails before unboxing, so no NullPointerException arises; a count
                // of 0 passes and -1 fails.
                return ((Map.Entry) arg).getValue() != null && ((Integer) ((Map.Entry) arg).getValue()).intValue() >= 0;
            case 19:
                return ((Pair) arg).second != null;
            case 20:
                return ((GpsSession) arg).getAppLocation().getPackageName() != null;
            case 21:
                return (String) arg != null && !((String) arg).isEmpty();
            case 22:
                return ((FilteredHandler) arg).accepts(SessionEvent.SESSION_START);
            case 23:
                Map map = ((GpsSession) arg).getStateMap(EventCategory.SATELLITE);
                // Needs at least two satellite states. After mapping the states and dropping INIT
                // ones, it passes only when none of the rest is a fix stage, which includes the
                // case where every state was INIT.
                return map.size() <= 1 ? false : !map.values().stream().map(new MappingFunction(4)).filter(new RequestFilter(10)).anyMatch(new RequestFilter(11));
            case 24:
                // An empty screen map passes, since allMatch is true when there are no elements.
                return ((GpsSession) arg).getStateMap(EventCategory.SCREEN).values().stream().allMatch(new RequestFilter(5));
            case 25:
                return ((FilteredHandler) arg).accepts(SessionEvent.SATELLITE_UPDATE);
            case 26:
                // Marks a short-lived session: not reset, already ended, lasting at most 3000 ms
                // (for example start 1000 and end 3500), and never having logged a FixState other
                // than INITIAL.
                boolean ok = !((GpsSession) arg).reset
                        && ((GpsSession) arg).endTime != 0
                        && ((GpsSession) arg).endTime - ((GpsSession) arg).startTime <= 3000
                        && !((GpsSession) arg).events.values().stream()
                        .filter(e -> e instanceof EventType)
                        .map(e -> (EventType) e)
                        .anyMatch(t -> t instanceof FixState && t != FixState.INITIAL);
                // A session still running (endTime 0) always fails the test above; this branch
                // only logs that case.
                if (!((GpsSession) arg).reset && ((GpsSession) arg).endTime == 0) {
                    FlpLog.debug("Still activated, so it's not a invalid session");
                }
                return ok;
            case 27:
                return ((FilteredHandler) arg).accepts(SessionEvent.SESSION_STATE_UPDATE);
            case 28:
                return ((ILocationRequestInfo) arg).isHighPowerRequest();
            case 29:
            default:
                // Kind 29 and any unknown kind expect a PackageInfo.
                return ((PackageInfo) arg).requestedPermissions != null;
        }
    }
}
