package app.log;

public final class SatSnapshot implements Comparable {

    public int value;
    public int usedSv;
    public final long timestamp;
    public int hashCache=0;

    /**
     * Orders snapshots by timestamp.
     */
    public final int compareTo(Object other) {
        SatSnapshot snapshot = (SatSnapshot) other;
        return Long.compare(timestamp, snapshot.timestamp);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof SatSnapshot snapshot) {
            return (timestamp == snapshot.timestamp) && (value == snapshot.value) && (usedSv == snapshot.usedSv);
        }
        return false;
    }


    @Override
    public final int hashCode() {
        // The hash is cached on first use, so value and usedSv must not change after hashing; a
        // hash that comes out 0 is recomputed each call.
        int hash = hashCache;
        if (hash == 0) {
            hash = Long.hashCode(timestamp);
            hash = 31 * hash + Integer.hashCode(value);
            hash = 31 * hash + Integer.hashCode(usedSv);
            hashCache = hash;
        }
        return hash;
    }

    @Override
    public final String toString() {
        return timestamp + "," + value + "," + usedSv;
    }

    /**
     * Unboxing throws NullPointerException if any argument is null.
     */
    public SatSnapshot(Long ts, Integer value, Integer usedSv) {
        this.timestamp = ts;
        this.value = value.intValue();
        this.usedSv = usedSv.intValue();
    }
}
