/*
 * A single Predicate class whose kind selects the test applied to each element, with operand as
 * the reference: 0 checks band range containment, 1 matches a map entry whose value is the same
 * SessionTransition instance, 2 checks that a SessionState maps to a non-null value, 3 checks
 * whether a package requests a location permission, and any other kind tests membership of a
 * string in a set.
 */
package flp.state;

import android.content.pm.PackageInfo;

import com.sec.location.nsflp2.manager.PackageInfoManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import app.state.SessionState;
import session.SessionTransition;

public final class FilterPredicate<T> implements Predicate<T> {
    public final int kind;
    public final Object operand;

    public FilterPredicate(int kind, Object operand) {
        this.kind = kind;
        this.operand = operand;
    }

    @Override
    public boolean test(T t) {
        return switch (this.kind) {
            case 0 -> ((BandRangeFilter) this.operand).accepts((BandRange) t);
            case 1 -> {
                Map.Entry entry = (Map.Entry) t;
                // Compares by reference with ==, not with equals.
                yield entry.getValue() == ((SessionTransition) this.operand);
            }
            case 2 -> {
                SessionState service = (SessionState) t;
                // A key mapped to null counts the same as an absent key.
                yield (((Map<SessionState, SessionTransition>) this.operand)).get(service) != null;
            }
            case 3 -> {
                PackageInfo pi = (PackageInfo) t;
                PackageInfoManager manager = (PackageInfoManager) this.operand;
                Stream<String> stream = Arrays.stream(pi.requestedPermissions);
                HashSet<String> permissions = manager.locationPermissions;
                // true if the package requests any of the manager's permissions
                yield stream.anyMatch(permissions::contains);
            }
            default -> ((Set<String>) this.operand).contains((String) t);
        };
    }
}
