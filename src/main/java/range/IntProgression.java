/*
 * Base for an inclusive integer sequence running from first toward last in a fixed step, iterated
 * through IntProgressionIterator. The constructor rejects a step of zero or Integer.MIN_VALUE,
 * then pulls the end back toward the start so that last is a value the sequence really reaches.
 */
package range;

import java.util.Iterator;

public abstract class IntProgression implements Iterable {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }

        this.first = start;
        // Move the end onto the last value actually reached from start in whole steps.
        if (step > 0) {
            if (start < endInclusive) {
                int endMod = endInclusive % step;
                int endRem = endMod < 0 ? endMod + step : endMod;
                int startMod = start % step;
                int diff = (endRem - (startMod < 0 ? startMod + step : startMod)) % step;
                endInclusive -= diff < 0 ? diff + step : diff;
            }
        } else {
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            // Mirror case: from 10 down to 0 by -3, the stride is 3, and the start remainder 1
            // minus the end remainder 0 gives 1, so last becomes 1, reached through 10, 7, 4 and
            // 1.
            if (start > endInclusive) {
                int stride = -step;
                int startMod = start % stride;
                int startRem = startMod < 0 ? startMod + stride : startMod;
                int endMod = endInclusive % stride;
                int diff = (startRem - (endMod < 0 ? endMod + stride : endMod)) % stride;
                endInclusive += diff < 0 ? diff + stride : diff;
            }
        }
        this.last = endInclusive;
        this.step = step;
    }

    @Override
    public final Iterator iterator() {
        return new IntProgressionIterator(first, last, step);
    }
}
