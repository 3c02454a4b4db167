/*
 * Tests whether a long value lies in a closed range whose two bounds are both inclusive.
 */
package com.sec.location.nsflp2.manager;

import java.util.function.LongPredicate;

public final class LongRangePredicate implements LongPredicate {
    public final long fromInclusive;
    public final long toInclusive;

    public LongRangePredicate(long fromInclusive, long toInclusive) {
        this.fromInclusive = fromInclusive;
        this.toInclusive = toInclusive;
    }

    @Override
    public final boolean test(long value) {
        // A range whose fromInclusive is greater than its toInclusive matches no value.
        return value >= this.fromInclusive && value <= this.toInclusive;
    }
}
