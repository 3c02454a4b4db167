// Stand-in for Google Play services' internal com.google.android.gms.internal.zzchn (not served by any
// registry here): the Parcelable request update an app sends to the fused location service. It holds
// the request (zziur, null for a removal), and the target: a PendingIntent (zzekd), a listener
// (zzius) or a callback (zziut). GmsLocationManagerService reads these fields by reflection after
// CREATOR has read the update from the intercepted parcel.
package com.google.android.gms.internal;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.zzu;
import com.google.android.gms.location.zzx;

public final class zzchn implements Parcelable {
    private final zzchl zziur;
    private final PendingIntent zzekd;
    private final zzx zzius;
    private final zzu zziut;

    public zzchn(zzchl request, PendingIntent pendingIntent, zzx listener, zzu callback) {
        this.zziur = request;
        this.zzekd = pendingIntent;
        this.zzius = listener;
        this.zziut = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(zziur != null ? 1 : 0);
        if (zziur != null) {
            zziur.writeToParcel(dest, flags);
        }
        PendingIntent.writePendingIntentOrNullToParcel(zzekd, dest);
        dest.writeStrongBinder(zzius == null ? null : zzius.asBinder());
        dest.writeStrongBinder(zziut == null ? null : zziut.asBinder());
    }

    public static final Creator<zzchn> CREATOR = new Creator<zzchn>() {
        @Override
        public zzchn createFromParcel(Parcel in) {
            zzchl request = in.readInt() != 0 ? zzchl.CREATOR.createFromParcel(in) : null;
            PendingIntent pendingIntent = PendingIntent.readPendingIntentOrNullFromParcel(in);
            zzx listener = zzx.asInterface(in.readStrongBinder());
            zzu callback = zzu.asInterface(in.readStrongBinder());
            return new zzchn(request, pendingIntent, listener, callback);
        }

        @Override
        public zzchn[] newArray(int size) {
            return new zzchn[size];
        }
    };
}
