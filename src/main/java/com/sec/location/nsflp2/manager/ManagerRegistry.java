/*
 * Holds the application context and a map from LogCategory to the ManagerBase stored for it; the
 * shared instance comes through the static provider.
 */
package com.sec.location.nsflp2.manager;

import android.content.Context;

import java.util.HashMap;

import app.brimevia.model.LogCategory;

public final class ManagerRegistry {
    public final Context context;
    public final HashMap managers;
    public static final ManagerProvider provider = new ManagerProvider();
    public static volatile ManagerRegistry instance = null;

    public ManagerRegistry(Context context) {
        this.context = context;
        this.managers = new HashMap();
    }

    public final ManagerBase getManager(LogCategory type) {
        ManagerBase manager = (ManagerBase) this.managers.get(type);
        // An unregistered or null category throws IllegalArgumentException instead of returning
        // null.
        if (manager == null) {
            throw new IllegalArgumentException("Invalid type, " + type);
        }
        return manager;
    }
}
