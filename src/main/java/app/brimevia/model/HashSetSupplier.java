/*
 * Returns a new empty HashSet on every call; LocationPolicy uses it as a stream collection target.
 */
package app.brimevia.model;

import java.util.HashSet;
import java.util.function.Supplier;

public final class HashSetSupplier implements Supplier {
    @Override
    public final Object get() {
        return new HashSet<>();
    }
}
