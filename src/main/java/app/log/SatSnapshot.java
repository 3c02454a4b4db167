/*
 * Holds a timestamp with total and detected counts, and FieldSelector reads one of the two counts
 * as an int. Ordering compares the timestamp alone, while equality and hashing use all three
 * fields, so two snapshots with the same time compare as 0 yet can be unequal.
 */
package app.log;

public final class SatSnapshot implements Comparable {

    public int totalCount;
    public int detectedCount;
    public final long timestamp;
    public int hashCache=0;

    public final int compareTo(Object other) {
        SatSnapshot snapshot = (SatSnapshot) other;
        return Long.compare(timestamp, snapshot.timestamp);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof SatSnapshot snapshot) {
            return (timestamp == snapshot.timestamp) && (totalCount == snapshot.totalCount) && (detectedCount == snapshot.detectedCount);
        }
        return false;
    }


    @Override
    public final int hashCode() {
        // The hash is cached on first use, so totalCount and detectedCount must not change after
        // hashing; a hash that comes out 0 is recomputed each call.
        int hash = hashCache;
        if (hash == 0) {
            hash = Long.hashCode(timestamp);
            hash = 31 * hash + Integer.hashCode(totalCount);
            hash = 31 * hash + Integer.hashCode(detectedCount);
            hashCache = hash;
        }
        return hash;
    }

    @Override
    public final String toString() {
        // Comma-separated timestamp, totalCount and detectedCount, e.g. 5,3,2.
        return timestamp + "," + totalCount + "," + detectedCount;
    }

    /**
     * A null day, totalCount or detectedCount throws NullPointerException on unboxing.
     */
    public SatSnapshot(Long day, Integer totalCount, Integer detectedCount) {
        this.timestamp = day;
        this.totalCount = totalCount.intValue();
        this.detectedCount = detectedCount.intValue();
    }
}
