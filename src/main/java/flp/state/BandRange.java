/*
 * Holds an inclusive band interval low..high mapped to an int value; instances sort by low, are
 * equal only when all three fields match, and cache their hash after the first computation.
 */
package flp.state;

import androidx.annotation.NonNull;

public final class BandRange implements Comparable {
    public final int value;
    public final int low;
    public final int high;

    /**
     * Zero marks the hash as not yet computed.
     */
    public int hashCache = 0;

    public BandRange(final int low, final int high, final int value) {
        this.value = value;
        this.low = low;
        this.high = high;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        final BandRange other = (BandRange) o;
        // Sorts ascending by low only, so two ranges with the same low compare as 0 even if high
        // or value differ.
        return this.low - other.low;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof BandRange
                && value == ((BandRange) other).value && low == ((BandRange) other).low && high == ((BandRange) other).high;
    }

    @Override
    public int hashCode() {
        int h = hashCache;
        if (h == 0) {
            h = 31 * h + low;
            h = 31 * h + high;
            h = 31 * h + value;
            hashCache = h;
        }
        return h;
    }
}
