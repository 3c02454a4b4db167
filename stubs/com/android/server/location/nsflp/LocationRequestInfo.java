// Stand-in for the vendor location framework's com.android.server.location.nsflp.LocationRequestInfo:
// the framework's record of one location request (a Parcelable value holder) and its Builder. The
// framework creates one per request and reports it on STATE_TYPE.LOCATION_REQUEST and in
// ACTIVE_REQUEST_SYNC bundles; the service also builds some itself (data listeners, GMS requests).
// It keeps the request's process states (RequestState codes 1 request, 2 re-sync, 3 resume,
// 4 pause, 5 remove, 6 FG/BG change) and turns them into RequestSnapshot records for the dump.
package com.android.server.location.nsflp;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;

import app.collections.StringArrayPrinter;
import app.control.RequestConfig;
import app.control.RequestSnapshot;
import app.control.RequestState;
import app.control.RequestStateBuilder;

import java.util.ArrayList;
import java.util.List;

public final class LocationRequestInfo implements ILocationRequestInfo, Parcelable {
    private String packageName;
    private String versionName;
    private String listenerId;
    private String provider;
    private long interval;
    private long minUpdateInterval = -1;
    private long maxWaitTime;
    private long requestTime;
    private long expirationTime = Long.MAX_VALUE;
    private long removedTime;
    private long bgTime;
    private long bgDuration;
    private long lastUpdateTime;
    private int quality = 102;
    private int uid;
    private int pid;
    private int requester = 1;
    private int numUpdates = Integer.MAX_VALUE;
    private int permission;
    private int procState = -1;
    private float smallestDisplacement;
    private boolean foreground;
    private boolean listenerType;
    private boolean allowed;
    private boolean hasLocationCapability;
    private boolean fullTracking;
    private boolean settingsByPass;
    private boolean restored;
    private boolean requestedInScreenOff;
    private StringArrayPrinter workSource;

    private RequestState startState;
    private RequestState stopState;
    private final ArrayList<RequestState> dataStates = new ArrayList<>();

    private LocationRequestInfo() {
    }

    /** The state the request starts in: code 1 at its request time. */
    private void initStartState() {
        RequestStateBuilder b = new RequestStateBuilder(requestTime, 1, foreground);
        b.importance = procState;
        b.locationCapability = hasLocationCapability;
        b.permission = permission;
        startState = b.build();
    }

    private LocationRequestInfo copy() {
        LocationRequestInfo c = new LocationRequestInfo();
        c.packageName = packageName;
        c.versionName = versionName;
        c.listenerId = listenerId;
        c.provider = provider;
        c.interval = interval;
        c.minUpdateInterval = minUpdateInterval;
        c.maxWaitTime = maxWaitTime;
        c.requestTime = requestTime;
        c.expirationTime = expirationTime;
        c.removedTime = removedTime;
        c.bgTime = bgTime;
        c.bgDuration = bgDuration;
        c.lastUpdateTime = lastUpdateTime;
        c.quality = quality;
        c.uid = uid;
        c.pid = pid;
        c.requester = requester;
        c.numUpdates = numUpdates;
        c.permission = permission;
        c.procState = procState;
        c.smallestDisplacement = smallestDisplacement;
        c.foreground = foreground;
        c.listenerType = listenerType;
        c.allowed = allowed;
        c.hasLocationCapability = hasLocationCapability;
        c.fullTracking = fullTracking;
        c.settingsByPass = settingsByPass;
        c.restored = restored;
        c.requestedInScreenOff = requestedInScreenOff;
        c.workSource = workSource;
        c.startState = startState;
        c.stopState = stopState;
        c.dataStates.addAll(dataStates);
        return c;
    }

    @Override
    public void addBGDuration(long duration) {
        bgDuration += duration;
    }

    @Override
    public void addRequestDataState(RequestState state) {
        dataStates.add(state);
    }

    /** One more update delivered at timestamp; returns how many are left. */
    @Override
    public int decrementNumUpdates(long timestamp) {
        lastUpdateTime = timestamp;
        if (numUpdates > 0) {
            numUpdates--;
        }
        return numUpdates;
    }

    @Override
    public long getAccumulatedBackgroundDuration() {
        return bgDuration;
    }

    @Override
    public long getBackgroundEnterTime() {
        return bgTime;
    }

    @Override
    public String getCallbackType() {
        return listenerType ? "Listener" : "PendingIntent";
    }

    @Override
    public long getExpirationTime() {
        return expirationTime;
    }

    @Override
    public long getInterval() {
        return interval;
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public String getListenerId() {
        return listenerId;
    }

    @Override
    public long getMaxWaitTime() {
        return maxWaitTime;
    }

    @Override
    public long getMinUpdateInterval() {
        return minUpdateInterval < 0 ? interval : minUpdateInterval;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public int getPermission() {
        return permission;
    }

    @Override
    public int getPid() {
        return pid;
    }

    @Override
    public int getProcState() {
        return procState;
    }

    /** The RequestStates recorded up to timestamp: start, changes in order, stop. */
    @Override
    public List getProcessStatusInfos(long timestamp) {
        ArrayList<RequestState> states = new ArrayList<>();
        if (startState != null && startState.timestamp <= timestamp) {
            states.add(startState);
        }
        for (RequestState s : dataStates) {
            if (s.timestamp <= timestamp) {
                states.add(s);
            }
        }
        if (stopState != null && stopState.timestamp <= timestamp) {
            states.add(stopState);
        }
        return states;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public String getProviderName() {
        switch (requester) {
            case 1:
                return provider;
            case 3:
                return "slocation";
            case 4:
                return "measurement";
            default:
                return "GMS_FUSED";
        }
    }

    @Override
    public int getQuality() {
        return quality;
    }

    @Override
    public long getRemovedTime() {
        return removedTime;
    }

    /**
     * One RequestSnapshot per running period up to timestamp: opened by a request, re-sync or
     * resume state and closed by the next pause or remove. An open period has endCode equal to
     * its start code; a closed one has the closing code, time and reason.
     */
    @Override
    public List getRequestRecordList(long timestamp) {
        ArrayList<RequestSnapshot> records = new ArrayList<>();
        RequestState open = null;
        for (Object o : getProcessStatusInfos(timestamp)) {
            RequestState s = (RequestState) o;
            if (s.statusCode >= 1 && s.statusCode <= 3) {
                if (open == null) {
                    open = s;
                }
            } else if (s.statusCode == 4 || s.statusCode == 5) {
                if (open != null) {
                    records.add(toSnapshot(open, s));
                    open = null;
                }
            }
        }
        if (open != null) {
            records.add(toSnapshot(open, null));
        }
        return records;
    }

    private RequestSnapshot toSnapshot(RequestState start, RequestState end) {
        RequestConfig c = new RequestConfig();
        c.request = this;
        c.permission = start.permission;
        c.backgroundDuration = bgDuration;
        c.startCode = start.statusCode;
        c.startTime = start.timestamp;
        c.importance = start.importance;
        c.locationCapability = start.locationCapability;
        c.endCode = end == null ? start.statusCode : end.statusCode;
        if (end != null) {
            c.endTime = end.timestamp;
            c.pauseReason = end.pausedBy;
            c.endImportance = end.importance;
            c.endLocationCapability = end.locationCapability;
        }
        return new RequestSnapshot(c);
    }

    @Override
    public long getRequestTime() {
        return requestTime;
    }

    @Override
    public int getRequester() {
        return requester;
    }

    @Override
    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    @Override
    public int getUid() {
        return uid;
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    @Override
    public StringArrayPrinter getWorkSource() {
        return workSource;
    }

    @Override
    public boolean hasLocationCapability() {
        return hasLocationCapability;
    }

    @Override
    public boolean isActiveRequest() {
        return removedTime == 0;
    }

    @Override
    public boolean isAllowed() {
        return allowed;
    }

    @Override
    public boolean isForeground() {
        return foreground;
    }

    @Override
    public boolean isFullTracking() {
        return fullTracking;
    }

    /** Runs the GNSS engine: a gps request, or a non-passive one at high-accuracy quality. */
    @Override
    public boolean isHighPowerRequest() {
        if (isPassive()) {
            return false;
        }
        return "gps".equals(provider) || quality == 100 || quality == 203;
    }

    @Override
    public boolean isListenerType() {
        return listenerType;
    }

    /** The passive provider, or a no-power quality. */
    @Override
    public boolean isPassive() {
        return "passive".equals(provider) || quality == 105 || quality == 200;
    }

    @Override
    public boolean isRequestedInScreenOffState() {
        return requestedInScreenOff;
    }

    @Override
    public boolean isRestored() {
        return restored;
    }

    @Override
    public boolean isSettingsByPass() {
        return settingsByPass;
    }

    @Override
    public boolean isSingleShot() {
        return numUpdates == 1;
    }

    @Override
    public boolean isSystemApp() {
        return UserHandle.getAppId(uid) < 10000;
    }

    @Override
    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    @Override
    public void setBGTime(long time) {
        this.bgTime = time;
    }

    @Override
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    @Override
    public void setInterval(long interval) {
        this.interval = interval;
    }

    @Override
    public void setLastUpdateTime(long time) {
        this.lastUpdateTime = time;
    }

    @Override
    public void setMinUpdateInterval(long interval) {
        this.minUpdateInterval = interval;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void setRemovedTime(long time) {
        this.removedTime = time;
    }

    @Override
    public void setRequestTime(long time) {
        this.requestTime = time;
    }

    @Override
    public void setRequester(int requester) {
        this.requester = requester;
    }

    @Override
    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    @Override
    public void setStartProcessStatusInfo(RequestState state) {
        this.startState = state;
    }

    @Override
    public void setStopProcessStatusInfo(RequestState state) {
        this.stopState = state;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /** A copy of this request as it stands (the caller keeps it apart from later changes). */
    @Override
    public ILocationRequestInfo snapshot(long timestamp) {
        return copy();
    }

    @Override
    public String toString() {
        return packageName + "[" + listenerId + "] " + provider + " quality=" + quality + " interval=" + interval
                + " uid=" + uid + " allowed=" + allowed + " foreground=" + foreground;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeString(listenerId);
        dest.writeString(provider);
        dest.writeLongArray(new long[] {interval, minUpdateInterval, maxWaitTime, requestTime, expirationTime,
                removedTime, bgTime, bgDuration, lastUpdateTime});
        dest.writeIntArray(new int[] {quality, uid, pid, requester, numUpdates, permission, procState});
        dest.writeFloat(smallestDisplacement);
        dest.writeBooleanArray(new boolean[] {foreground, listenerType, allowed, hasLocationCapability, fullTracking,
                settingsByPass, restored, requestedInScreenOff});
        dest.writeStringArray(workSource == null ? null : workSource.items);
    }

    public static final Creator<LocationRequestInfo> CREATOR = new Creator<LocationRequestInfo>() {
        @Override
        public LocationRequestInfo createFromParcel(Parcel in) {
            LocationRequestInfo r = new LocationRequestInfo();
            r.packageName = in.readString();
            r.versionName = in.readString();
            r.listenerId = in.readString();
            r.provider = in.readString();
            long[] l = in.createLongArray();
            r.interval = l[0];
            r.minUpdateInterval = l[1];
            r.maxWaitTime = l[2];
            r.requestTime = l[3];
            r.expirationTime = l[4];
            r.removedTime = l[5];
            r.bgTime = l[6];
            r.bgDuration = l[7];
            r.lastUpdateTime = l[8];
            int[] i = in.createIntArray();
            r.quality = i[0];
            r.uid = i[1];
            r.pid = i[2];
            r.requester = i[3];
            r.numUpdates = i[4];
            r.permission = i[5];
            r.procState = i[6];
            r.smallestDisplacement = in.readFloat();
            boolean[] b = in.createBooleanArray();
            r.foreground = b[0];
            r.listenerType = b[1];
            r.allowed = b[2];
            r.hasLocationCapability = b[3];
            r.fullTracking = b[4];
            r.settingsByPass = b[5];
            r.restored = b[6];
            r.requestedInScreenOff = b[7];
            String[] ws = in.createStringArray();
            r.workSource = ws == null ? null : new StringArrayPrinter(ws.length, ws);
            r.initStartState();
            return r;
        }

        @Override
        public LocationRequestInfo[] newArray(int size) {
            return new LocationRequestInfo[size];
        }
    };

    /**
     * Builds a request. setSettingsByPass, setRequestedInScreenOffState and setWorkSource are for
     * the framework stand-in, which reports requests with those traits.
     */
    public static final class Builder {
        private final LocationRequestInfo r = new LocationRequestInfo();

        public Builder setPackageName(String packageName) {
            r.packageName = packageName;
            return this;
        }

        public Builder setVersionName(String versionName) {
            r.versionName = versionName;
            return this;
        }

        public Builder setListenerId(String listenerId) {
            r.listenerId = listenerId;
            return this;
        }

        public Builder setProvider(String provider) {
            r.provider = provider;
            return this;
        }

        public Builder setInterval(long interval) {
            r.interval = interval;
            return this;
        }

        public Builder setMinUpdateInterval(long minUpdateInterval) {
            r.minUpdateInterval = minUpdateInterval;
            return this;
        }

        public Builder setMaxWaitTime(long maxWaitTime) {
            r.maxWaitTime = maxWaitTime;
            return this;
        }

        public Builder setRequestTime(long requestTime) {
            r.requestTime = requestTime;
            return this;
        }

        public Builder setQuality(int quality) {
            r.quality = quality;
            return this;
        }

        public Builder setForeground(boolean foreground) {
            r.foreground = foreground;
            return this;
        }

        public Builder setUid(int uid) {
            r.uid = uid;
            return this;
        }

        public Builder setPid(int pid) {
            r.pid = pid;
            return this;
        }

        public Builder setRequester(int requester) {
            r.requester = requester;
            return this;
        }

        public Builder setNumUpdates(int numUpdates) {
            r.numUpdates = numUpdates;
            return this;
        }

        public Builder setListenerType(boolean listenerType) {
            r.listenerType = listenerType;
            return this;
        }

        public Builder setAllowed(boolean allowed) {
            r.allowed = allowed;
            return this;
        }

        public Builder setPermission(int permission) {
            r.permission = permission;
            return this;
        }

        public Builder setExpirationTime(long expirationTime) {
            r.expirationTime = expirationTime;
            return this;
        }

        public Builder setSmallestDisplacement(float smallestDisplacement) {
            r.smallestDisplacement = smallestDisplacement;
            return this;
        }

        public Builder setProcState(int procState) {
            r.procState = procState;
            return this;
        }

        public Builder setHasLocationCapability(boolean hasLocationCapability) {
            r.hasLocationCapability = hasLocationCapability;
            return this;
        }

        public Builder setIsFullTracking(boolean fullTracking) {
            r.fullTracking = fullTracking;
            return this;
        }

        public Builder setSettingsByPass(boolean settingsByPass) {
            r.settingsByPass = settingsByPass;
            return this;
        }

        public Builder setRequestedInScreenOffState(boolean screenOff) {
            r.requestedInScreenOff = screenOff;
            return this;
        }

        public Builder setWorkSource(String... names) {
            r.workSource = new StringArrayPrinter(names.length, names);
            return this;
        }

        public LocationRequestInfo build() {
            LocationRequestInfo built = r.copy();
            built.initStartState();
            return built;
        }
    }

    /** Whether the manager's running GNSS session started at or after the time given. */
    public static boolean sessionStartedSince(long time, com.sec.location.nsflp2.manager.FusedRequestManager manager) {
        session.GpsSession session = manager.getCurrentSession();
        return session != null && session.startTime >= time;
    }
}
