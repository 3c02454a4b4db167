// Stand-in for the vendor location framework's com.android.server.location.nsflp.ILocationRequestInfo:
// the view of one location request that the framework hands the monitor service. Members are the
// ones location.request.LocationRequestProxy implements and the service calls; the lists hold
// app.control.RequestSnapshot (records) and app.control.RequestState (process states).
package com.android.server.location.nsflp;

import app.collections.StringArrayPrinter;
import app.control.RequestState;

import java.util.List;

public interface ILocationRequestInfo {
    void addBGDuration(long duration);

    void addRequestDataState(RequestState state);

    int decrementNumUpdates(long timestamp);

    long getAccumulatedBackgroundDuration();

    long getBackgroundEnterTime();

    String getCallbackType();

    long getExpirationTime();

    long getInterval();

    long getLastUpdateTime();

    String getListenerId();

    long getMaxWaitTime();

    long getMinUpdateInterval();

    String getPackageName();

    int getPermission();

    int getPid();

    int getProcState();

    List getProcessStatusInfos(long timestamp);

    String getProvider();

    String getProviderName();

    int getQuality();

    long getRemovedTime();

    List getRequestRecordList(long timestamp);

    long getRequestTime();

    int getRequester();

    float getSmallestDisplacement();

    int getUid();

    String getVersionName();

    StringArrayPrinter getWorkSource();

    boolean hasLocationCapability();

    boolean isActiveRequest();

    boolean isAllowed();

    boolean isForeground();

    boolean isFullTracking();

    boolean isHighPowerRequest();

    boolean isListenerType();

    boolean isPassive();

    boolean isRequestedInScreenOffState();

    boolean isRestored();

    boolean isSettingsByPass();

    boolean isSingleShot();

    boolean isSystemApp();

    void setAllowed(boolean allowed);

    void setBGTime(long time);

    void setForeground(boolean foreground);

    void setInterval(long interval);

    void setLastUpdateTime(long time);

    void setMinUpdateInterval(long interval);

    void setPackageName(String packageName);

    void setRemovedTime(long time);

    void setRequestTime(long time);

    void setRequester(int requester);

    void setRestored(boolean restored);

    void setStartProcessStatusInfo(RequestState state);

    void setStopProcessStatusInfo(RequestState state);

    ILocationRequestInfo snapshot(long timestamp);
}
