/*
 * Tests a location request or a map entry against one stored string, with kind choosing the field
 * that is compared. Most kinds match the listener id exactly, kinds 5 and 6 match the package
 * name, and kind 7 matches a map entry's string value.
 */
package app.control;

import com.android.server.location.nsflp.ILocationRequestInfo;

import java.util.Map;
import java.util.function.Predicate;

public final class ListenerIdPredicate implements Predicate {
    public final int kind;
    public final String value;

    public ListenerIdPredicate(String listenerId, int kind) {
        this.kind = kind;
        this.value = listenerId;
    }

    @Override
    public final boolean test(Object entry) {
        switch (this.kind) {
            case 0:
                String listenerId = ((ILocationRequestInfo) entry).getListenerId();
                // The listener id must be non-null because equals is called on it. Kinds 0 to 4,
                // kind 8 and the default all use this same exact, case-sensitive comparison.
                return listenerId.equals(this.value);
            case 1:
                String listenerId2 = ((ILocationRequestInfo) entry).getListenerId();
                return listenerId2.equals(this.value);
            case 2:
                String listenerId3 = ((ILocationRequestInfo) entry).getListenerId();
                return listenerId3.equals(this.value);
            case 3:
                String listenerId4 = ((ILocationRequestInfo) entry).getListenerId();
                return listenerId4.equals(this.value);
            case 4:
                String listenerId5 = ((ILocationRequestInfo) entry).getListenerId();
                return listenerId5.equals(this.value);
            case 5:
                String packageName = ((ILocationRequestInfo) entry).getPackageName();
                // The comparison starts from the stored value, so a request with no package name
                // simply fails the test when value is set.
                return this.value.equals(packageName);
            case 6:
                // Both must hold: the request is high-power and it comes from the given package.
                return ((ILocationRequestInfo) entry).isHighPowerRequest()
                        && this.value.equals(((ILocationRequestInfo) entry).getPackageName());
            case 7:
                return ((String) ((Map.Entry) entry).getValue()).equals(this.value);
            case 8:
                String listenerId6 = ((ILocationRequestInfo) entry).getListenerId();
                return listenerId6.equals(this.value);
            default:
                String listenerId7 = ((ILocationRequestInfo) entry).getListenerId();
                return listenerId7.equals(this.value);
        }
    }
}
