// Stand-in for Google Play services' internal com.google.android.gms.internal.zzchl (not served by any
// registry here): the Parcelable wrapper of a LocationRequest inside a request update (zzchn).
// GmsLocationManagerService reads its field zzium by reflection.
package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationRequest;

public final class zzchl implements Parcelable {
    private final LocationRequest zzium;

    public zzchl(LocationRequest request) {
        this.zzium = request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        zzium.writeToParcel(dest, flags);
    }

    public static final Creator<zzchl> CREATOR = new Creator<zzchl>() {
        @Override
        public zzchl createFromParcel(Parcel in) {
            return new zzchl(LocationRequest.CREATOR.createFromParcel(in));
        }

        @Override
        public zzchl[] newArray(int size) {
            return new zzchl[size];
        }
    };
}
