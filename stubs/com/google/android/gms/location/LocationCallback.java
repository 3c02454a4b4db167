// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback (not served by
// any registry here): the base class of a fused-location client callback.
package com.google.android.gms.location;

/**
 * Only onLocationResult exists here; the Play services class also has onLocationAvailability.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
