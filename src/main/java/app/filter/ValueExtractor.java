/*
 * Gives int keys for comparators. Kind 0 reads a map entry's Integer value, as NlpMonitor does to
 * find its top package. Any other kind gives a string's UTF-8 byte length, for example 2 for "é".
 */
package app.filter;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.ToIntFunction;

public final class ValueExtractor implements ToIntFunction {
    public final int kind;

    public ValueExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object value) {
        switch (this.kind) {
            case 0:
                return (Integer) ((Map.Entry) value).getValue();
            case 1:
            default:
                return ((String) value).getBytes(StandardCharsets.UTF_8).length;
        }
    }
}
