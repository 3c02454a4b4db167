package common;

import java.io.Serializable;

import function.ValueSupplier;
import locationhelper.LocationHelper;

public final class Lazy<T> implements Serializable {

    /** Marks a value not computed yet. */
    private static final Object UNINITIALIZED = new Object();

    public ValueSupplier initializer;

    public volatile Object value;

    public final Object lock;

    public Lazy(ValueSupplier initializer) {
        this.initializer = initializer;
        // The sentinel marks "not computed yet", so a supplier result of null is cached like any
        // other value.
        value = UNINITIALIZED;
        // The lock is the instance itself, so outside code synchronizing on this object blocks
        // get.
        lock = this;
    }

    // Double-checked locking: the initializer runs at most once and is released afterwards.
    @SuppressWarnings("unchecked")
    public final T get() {
        Object current = value;
        Object uninitialized = UNINITIALIZED;
        if (current != uninitialized) {
            return (T) current;
        }

        Object result;
        synchronized (lock) {
            result = value;
            if (result == uninitialized) {
                ValueSupplier supplier = initializer;
                // Reached only when constructed with a null initializer, because the supplier is
                // cleared only after a successful run.
                if (supplier == null) {
                    NullPointerException exception = new NullPointerException();
                    LocationHelper.trimStackTrace(exception);
                    throw exception;
                }
                // If the supplier throws, value keeps the sentinel and initializer is kept, so the
                // next call retries.
                result = supplier.get();
                value = result;
                initializer = null;
            }
        }
        return (T) result;
    }

    @Override
    public final String toString() {
        // Does not force initialization, and never runs the supplier.
        return value != UNINITIALIZED
                ? String.valueOf(get())
                : "Lazy value not initialized yet.";
    }
}
