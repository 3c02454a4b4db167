/*
 * Singleton ValueSupplier whose get constructs a new NlpMonitor on every call, so two calls on
 * INSTANCE return different monitors.
 */
package com.sec.location.nsflp2.manager;

import app.filter.NlpMonitor;
import locationhelper.LazySupplier;
import function.ValueSupplier;

/**
 * Shared supplier. Each get() builds a new NlpMonitor rather than reusing one.
 */
public final class NlpMonitorFactory extends LazySupplier implements ValueSupplier {
    public static final NlpMonitorFactory INSTANCE = new NlpMonitorFactory();

    @Override
    public final Object get() {
        return new NlpMonitor();
    }
}
