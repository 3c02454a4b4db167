/*
 * Adds two longs with Long.sum as a reduction operator; overflow wraps around.
 */
package app.location.collect;

import java.util.function.LongBinaryOperator;

public final class LongSummer implements LongBinaryOperator {
    @Override
    public final long applyAsLong(long left, long right) {
        return Long.sum(left, right);
    }
}
