// Stand-in for Google Play services' internal com.google.android.gms.location.zzu (not served by any
// registry here): the location-callback binder interface that a request (internal.zzchn) carries.
package com.google.android.gms.location;

import android.os.IBinder;
import android.os.IInterface;

public interface zzu extends IInterface {
    static zzu asInterface(IBinder binder) {
        return binder == null ? null : () -> binder;
    }
}
