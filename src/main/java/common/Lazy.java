package common;

import java.io.Serializable;

import function.ValueSupplier;
import locationhelper.LocationHelper;

public final class Lazy implements Serializable {

    public ValueSupplier initializer;

    public volatile Object value;

    public final Object lock;

    public Lazy(ValueSupplier initializer) {
        this.initializer = initializer;
        // The sentinel marks "not computed yet", so a supplier result of null is cached like any
        // other value.
        value = AssertManager.INSTANCE;
        // The lock is the instance itself, so outside code synchronizing on this object blocks
        // getValue.
        lock = this;
    }

    // Double-checked locking: the initializer runs at most once and is released afterwards.
    public final Object getValue() {
        Object current = value;
        AssertManager uninitialized = AssertManager.INSTANCE;
        if (current != uninitialized) {
            return current;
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
        return result;
    }

    @Override
    public final String toString() {
        // Does not force initialization, and never runs the supplier.
        return value != AssertManager.INSTANCE
                ? String.valueOf(getValue())
                : "Lazy value not initialized yet.";
    }
}
