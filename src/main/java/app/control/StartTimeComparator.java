package app.control;

import java.util.Comparator;

public final class StartTimeComparator implements Comparator {
    @Override
    public int compare(Object object, Object object2) {
        RequestSnapshot r1 = (RequestSnapshot) object;
        RequestSnapshot r2 = (RequestSnapshot) object2;
        // Arguments are swapped, so snapshots sort by descending start time, latest start first.
        return Long.compare(r2.startTime, r1.startTime);
    }
}
