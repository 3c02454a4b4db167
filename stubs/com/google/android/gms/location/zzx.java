// Stand-in for Google Play services' internal com.google.android.gms.location.zzx (not served by any
// registry here): the location-listener binder interface that a request (internal.zzchn) carries.
package com.google.android.gms.location;

import android.os.IBinder;
import android.os.IInterface;

public interface zzx extends IInterface {
    static zzx asInterface(IBinder binder) {
        return binder == null ? null : () -> binder;
    }
}
