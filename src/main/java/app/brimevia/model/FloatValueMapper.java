/*
 * Unboxes each Float element to a double for stream sums; any other element type throws
 * ClassCastException.
 */
package app.brimevia.model;

import java.util.function.ToDoubleFunction;

public final class FloatValueMapper implements ToDoubleFunction {
    @Override
    public final double applyAsDouble(Object value) {
        return ((Float) value).floatValue();
    }
}
