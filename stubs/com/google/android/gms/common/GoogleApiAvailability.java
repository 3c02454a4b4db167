// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (not served
// by any registry here): Play services are always reported available (0, success).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * The result here is a fixed 0 whatever the context, while Play services returns an error code
     * when its services are missing, disabled or out of date.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
