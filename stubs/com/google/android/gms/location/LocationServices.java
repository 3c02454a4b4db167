// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (not served by
// any registry here): hands out the fused location provider client.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    /**
     * The context is ignored here; Play services builds the client from it.
     */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient();
    }
}
