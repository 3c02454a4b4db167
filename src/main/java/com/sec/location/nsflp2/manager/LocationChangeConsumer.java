/*
 * Delivers one location fix to each ManagerBase it is applied to. Provider 0 calls
 * onGpsLocationChanged and any other provider value calls onGmsLocationChanged, both with the
 * stored timestamp and location.
 */
package com.sec.location.nsflp2.manager;

import android.location.Location;

import java.util.function.Consumer;

public final class LocationChangeConsumer implements Consumer {
    public final Location location;
    public final int provider;
    public final long timestamp;

    public LocationChangeConsumer(long timestamp, Location location, int provider) {
        this.provider = provider;
        this.timestamp = timestamp;
        this.location = location;
    }

    @Override
    public final void accept(Object obj) {
        int provider = this.provider;
        long timestamp = this.timestamp;
        Location location = this.location;
        switch (provider) {
            case 0:
                ((ManagerBase) obj).onGpsLocationChanged(timestamp, location);
                return;
            // Every non-zero provider value takes the GMS path, not only 1.
            default:
                ((ManagerBase) obj).onGmsLocationChanged(timestamp, location);
                return;
        }
    }
}
