// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (not served by
// any registry here): a Parcelable value holder. setMaxWaitTime, setExpirationTime,
// setSmallestDisplacement and setNumUpdates let a run build the requests that apps send.
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocationRequest implements Parcelable {
    private int priority = 102;
    private long interval = 3600000L;
    private long maxWaitTime;
    private long expirationTime = Long.MAX_VALUE;
    private float smallestDisplacement;
    private int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long interval) {
        // No check here; the Play services class throws IllegalArgumentException for a negative
        // interval.
        this.interval = interval;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setMaxWaitTime(long maxWaitTime) {
        this.maxWaitTime = maxWaitTime;
        return this;
    }

    public LocationRequest setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float smallestDisplacement) {
        // No check here; Play services throws IllegalArgumentException for a negative
        // displacement.
        this.smallestDisplacement = smallestDisplacement;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        // No check here; Play services throws IllegalArgumentException when the count is zero or
        // less.
        this.numUpdates = numUpdates;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getMaxWaitTime() {
        return maxWaitTime;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    public int getNumUpdates() {
        return numUpdates;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority=" + priority + " interval=" + interval + "ms maxWait=" + maxWaitTime
                + "ms numUpdates=" + numUpdates + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(priority);
        dest.writeLong(interval);
        dest.writeLong(maxWaitTime);
        dest.writeLong(expirationTime);
        dest.writeFloat(smallestDisplacement);
        dest.writeInt(numUpdates);
    }

    public static final Creator<LocationRequest> CREATOR = new Creator<LocationRequest>() {
        @Override
        public LocationRequest createFromParcel(Parcel in) {
            LocationRequest r = new LocationRequest();
            r.priority = in.readInt();
            r.interval = in.readLong();
            r.maxWaitTime = in.readLong();
            r.expirationTime = in.readLong();
            r.smallestDisplacement = in.readFloat();
            r.numUpdates = in.readInt();
            return r;
        }

        @Override
        public LocationRequest[] newArray(int size) {
            return new LocationRequest[size];
        }
    };
}
