package app.control;

import java.util.Comparator;

public final class StartTimeComparator implements Comparator {
    @Override
    public int compare(Object object, Object object2) {
        RequestSnapshot r1 = (RequestSnapshot) object;
        RequestSnapshot r2 = (RequestSnapshot) object2;
        // Arguments are swapped, so snapshots sort by descending distance, largest first.
        return Long.compare(r2.distance, r1.distance);
    }
}
