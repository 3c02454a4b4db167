package com.sec.location.nsflp2.manager;

import android.content.Context;
import android.os.Looper;

import app.gnss.LocationEventDispatcher;

import java.util.concurrent.ConcurrentHashMap;

public final class NonFrameworkManager extends FlpServiceManager {

    public final ConcurrentHashMap entries;

    public NonFrameworkManager(Context context, Looper looper) {
        super(context, looper);
        this.entries = new ConcurrentHashMap();
    }

    @Override
    public void onLoggingStarted(long now, boolean flag) {
        // Nothing runs until now reaches 86400000, one day in milliseconds.
        if (now < 86400000) {
            return;
        }
        this.entries.values().forEach(new LocationEventDispatcher(4, now));
    }
}
