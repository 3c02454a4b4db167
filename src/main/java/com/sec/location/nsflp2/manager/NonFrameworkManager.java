/*
 * Collects non-framework location notifications as LocationLogEntry objects, grouped by proxy app
 * package in a concurrent map of copy-on-write lists. onNfwNotification adds entries as they
 * arrive, and onLoggingStarted hands each package's list, with the current time, to a
 * LocationEventDispatcher once that time reaches one day.
 */
package com.sec.location.nsflp2.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import app.gnss.LocationEventDispatcher;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NonFrameworkManager extends ManagerBase {

    /**
     * Keys are package names and values are lists of entries. computeIfAbsent creates each list
     * atomically, so concurrent notifications for a new package share one list.
     */
    public final ConcurrentHashMap entries;

    public NonFrameworkManager(Context context, Looper looper) {
        super(context, looper);
        this.entries = new ConcurrentHashMap();
    }

    /**
     * Keeps one entry per non-framework location notification, listed under the proxy app's
     * package.
     */
    public final void onNfwNotification(long now, Bundle bundle) {
        LocationLogEntry entry = new LocationLogEntry();
        entry.timestamp = now;
        // Missing keys fall back: the package becomes UNKNOWN, ints become 0, booleans become
        // false, and other strings become null.
        entry.proxyAppPackageName = bundle.getString("proxyAppPackageName", "UNKNOWN");
        entry.protocolStack = bundle.getInt("protocolStack");
        entry.otherProtocolStackName = bundle.getString("otherProtocolStackName");
        // The byte casts keep only the low 8 bits, so 300 becomes 44; getRequestorIndex later
        // reads requestor as unsigned.
        entry.requestor = (byte) bundle.getInt("requestor");
        entry.requestorId = bundle.getString("requestorId");
        entry.responseType = (byte) bundle.getInt("responseType");
        entry.inEmergencyMode = bundle.getBoolean("inEmergencyMode");
        entry.isCachedLocation = bundle.getBoolean("isCachedLocation");
        ((List) this.entries.computeIfAbsent(entry.proxyAppPackageName, key -> new CopyOnWriteArrayList())).add(entry);
    }

    @Override
    public void onLoggingStarted(long now, boolean flag) {
        // Below 86400000, one day in milliseconds, nothing is passed on.
        if (now < 86400000) {
            return;
        }
        this.entries.values().forEach(new LocationEventDispatcher(4, now));
    }
}
