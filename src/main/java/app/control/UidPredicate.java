/*
 * A predicate that matches location requests by uid for kinds 0 and 1. Kind 2 and any other kind
 * instead compare a GpsSession's operationMode with the stored uid value, so that field then holds
 * a mode rather than a uid.
 */
package app.control;

import com.android.server.location.nsflp.ILocationRequestInfo;

import java.util.function.Predicate;

import session.GpsSession;

public final class UidPredicate implements Predicate {
    public final int kind;
    public final int uid;

    public  UidPredicate(int uid, int kind) {
        this.kind = kind;
        this.uid = uid;
    }

    @Override
    public final boolean test(Object request) {
        switch (this.kind) {
            case 0:
                if (((ILocationRequestInfo) request).getUid() == uid) return true;
                break;
            case 1:
                if (((ILocationRequestInfo) request).getUid() == uid) return true;
                break;
            case 2:
            default:
                if (((GpsSession) request).operationMode == uid) return true;
                break;
        }
        return false;
    }
}
