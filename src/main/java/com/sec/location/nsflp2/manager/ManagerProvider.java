/*
 * Hands out the single process-wide ManagerRegistry, building it from the given context on the
 * first request.
 */
package com.sec.location.nsflp2.manager;

import android.content.Context;

import locationhelper.LocationHelper;

public final class ManagerProvider {
    // Lazily creates the shared registry, double-checked under this provider's lock
    public final ManagerRegistry getManager(Context context) {
        LocationHelper.checkNonNullParameter(context, "context");
        ManagerRegistry managerRegistry = ManagerRegistry.instance;
        if (managerRegistry == null) {
            synchronized (this) {
                managerRegistry = ManagerRegistry.instance;
                if (managerRegistry == null) {
                    managerRegistry = new ManagerRegistry(context);
                    // The registry is published only after it is constructed. Because instance is
                    // volatile, threads that read it without the lock see a fully built registry.
                    ManagerRegistry.instance = managerRegistry;
                }
            }
        }
        return managerRegistry;
    }
}
