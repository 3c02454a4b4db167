/*
 * Progression whose equality and hash treat every empty range, with first greater than last, as
 * one value: EMPTY (1..0) equals any other empty range, and all empty ranges hash to -1. Non-empty
 * ranges compare by first and last only, ignoring the step.
 */
package range;

public final class IntRange extends IntProgression {

    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

    public final boolean isEmpty() {
        return first > last;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntRange) {
            IntRange range = (IntRange) other;
            if (!isEmpty() || !range.isEmpty()) {
                if (first != range.first) {
                    return false;
                }
                if (last != range.last) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // For 1..5 the hash is 31*1+5 = 36.
        return 31 * first + last;
    }

    @Override
    public final String toString() {
        return first + ".." + last;
    }
}
