/*
 * A predicate over Long-keyed entries that passes keys strictly before session startTime plus
 * cutoff. For example, startTime 1000 and cutoff 500 pass keys below 1500.
 */
package session;

import java.util.Map;
import java.util.function.Predicate;

public final class SessionTimeFilter implements Predicate {
    public final GpsSession session;
    public final long cutoff;

    public SessionTimeFilter(GpsSession session, long cutoff) {
        this.session = session;
        this.cutoff = cutoff;
    }

    @Override
    public final boolean test(Object o) {
        Map.Entry entry = (Map.Entry) o;
        GpsSession session = this.session;

        boolean result = (Long) entry.getKey() < this.cutoff + session.startTime;

        return result;
    }
}
