// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient (not
// served by any registry here). It keeps the callbacks it is given (shared by all clients, as the one
// Play services process does) so that a run can deliver a location to them with deliverLocation.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, Looper> CALLBACKS = new ConcurrentHashMap<>();

    /**
     * Returns nothing here, while the Play services client returns a Task that completes once the
     * request is registered.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        CALLBACKS.put(callback, looper != null ? looper : Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationCallback callback) {
        CALLBACKS.remove(callback);
    }

    /** Delivers the location to every registered callback on its looper. */
    public static void deliverLocation(Location location) {
        LocationResult result = LocationResult.create(Collections.singletonList(location));
        for (Map.Entry<LocationCallback, Looper> e : CALLBACKS.entrySet()) {
            LocationCallback callback = e.getKey();
            new Handler(e.getValue()).post(() -> callback.onLocationResult(result));
        }
    }
}
