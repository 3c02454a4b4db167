/*
 * A remapping function for Map.merge that adds the old and new values, as Integer for kind 0 and
 * as Long otherwise. Integer sums wrap silently on overflow.
 */
package app.filter;

import java.util.function.BiFunction;

public final class SumOperator implements BiFunction {
    public final int kind;

    public SumOperator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object v2, Object v3) {
        switch (this.kind) {
            case 0:
                return Integer.sum(((Integer) v2), ((Integer) v3));
            case 1:
            default:
                return Long.sum(((Long) v2), ((Long) v3));
        }
    }
}
