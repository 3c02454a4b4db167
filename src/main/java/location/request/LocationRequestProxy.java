/*
 * Wraps one location request so it can be tracked as an APP event while still acting as the
 * request info itself. The constructor takes a snapshot of the given info as the delegate, or
 * builds a placeholder when none is given, and classifies the package once against the ignore list
 * and three policy sets. Almost every interface method forwards to that delegate; only package
 * name, provider name, callback type, activity and the event methods add logic. Fix and no-fix
 * time is summed in public fields through updateFixState and accumulateDurations, and buildKey
 * gives a text key per package, provider and foreground state.
 */
package location.request;

import android.location.LocationManager;

import app.control.RequestDataHolder;
import app.control.RequestState;

import com.android.server.location.nsflp.ILocationRequestInfo;
import com.android.server.location.nsflp.LocationRequestInfo;

import java.util.List;
import java.util.Locale;

import app.brimevia.model.LocationPolicy;

import app.collections.StringArrayPrinter;

import app.state.EventType;

public final class LocationRequestProxy implements EventType, ILocationRequestInfo {
    /**
     * True when the snapshot's package is in any of the three policy sets; stays false for a
     * placeholder request.
     */
    public boolean isFiltered = false;
    public boolean isFusedPackage = false;
    /**
     * Set only when the constructor gets null info; requestTime and startTime then stay 0.
     */
    public boolean isDummy = false;
    public long requestTime = 0;

    /**
     * A start of 0 means that interval is closed; durations are sums in the same units as the
     * timestamps passed in.
     */
    public long fixStart = 0, fixDuration = 0;
    public long noFixStart = 0, noFixDuration = 0;

    /**
     * Set from the package's membership in the holder's ignored package list; false for a
     * placeholder.
     */
    public boolean isWhitelisted = false;
    public long lastUpdateTime = 0;
    public long startTime = 0;
    public float distance = 0.0f;
    public int stillCount = 0;
    public int walkCount = 0;
    public int runCount = 0;
    public int bicycleCount = 0;
    public int vehicleCount = 0;

    /**
     * Either the snapshot taken at construction or the placeholder; fixed for the life of the
     * proxy.
     */
    public final ILocationRequestInfo delegate;

    public LocationRequestProxy(long timestamp, ILocationRequestInfo info) {
        if (info == null) {
            isDummy = true;
            // The placeholder uses the largest int value as its interval and dummy names for
            // package, provider and listener.
            delegate = new LocationRequestInfo.Builder()
                    .setPackageName("dummy")
                    .setVersionName("Unknown")
                    .setProvider("dummy")
                    .setListenerId("dummy")
                    .setInterval(2147483647L)
                    .build();
        } else {
            // The delegate is the snapshot taken at this timestamp, not the info object that was
            // passed in.
            ILocationRequestInfo snapshot = info.snapshot(timestamp);
            delegate = snapshot;
            this.requestTime = timestamp;
            // Reads the snapshot's raw package name, so the work source suffix added by
            // getPackageName plays no part in the lookups below.
            String pn = snapshot != null ? snapshot.getPackageName() : null;

            isWhitelisted =
                    RequestDataHolder.instance.ignoredPackages.contains(pn);
            isFiltered =
                    pn != null && (
                            LocationPolicy.primaryEncodedSet.contains(pn)
                                    || LocationPolicy.secondaryEncodedSet.contains(pn)
                                    || LocationPolicy.tertiaryEncodedSet.contains(pn)
                    );
            // tertiaryEncodedSet is also checked above, so a fused package is always filtered as
            // well.
            isFusedPackage =
                    pn != null && LocationPolicy.tertiaryEncodedSet.contains(pn);
            // For a real request the start time equals the request time.
            startTime = requestTime;
        }
    }

    @Override
    public final String describe() {
        // The label uses toString, which is the delegate's text, for example APP. followed by that
        // text.
        return "APP." + this;
    }

    @Override
    public final void addBGDuration(long duration) {
        // Forwards to the delegate; the setters and getters below that have no comment do the
        // same, so their state lives on the snapshot.
        delegate.addBGDuration(duration);
    }

    @Override
    public final void addRequestDataState(RequestState requestState) {
        delegate.addRequestDataState(requestState);
    }

    /** Builds a key from package name, provider code and foreground flag. */
    public final String buildKey() {
        // The default locale only shapes how the two numbers are printed in the key.
        Locale l = Locale.getDefault();
        String pn = getPackageName();
        int provider_idx = 0;
        // Uses the raw provider, not getProviderName, so cases 4 to 6 match only when the
        // delegate's provider string itself has those names.
        String route = getProvider();
        // A null provider keeps index 0; any other unlisted provider gets 7.
        if(route != null) {
            switch (route) {
                case LocationManager.GPS_PROVIDER:
                    provider_idx = 1;
                    break;
                case LocationManager.NETWORK_PROVIDER:
                    provider_idx = 2;
                    break;
                case LocationManager.FUSED_PROVIDER:
                    provider_idx = 3;
                    break;
                case "GMS_FUSED":
                    provider_idx = 4;
                    break;
                case "slocation":
                    provider_idx = 5;
                    break;
                case "measurement":
                    provider_idx = 6;
                    break;
                default:
                    provider_idx = 7;
                    break;
            }
        }
        // For example package pkg.a on the GPS provider in foreground gives pkg.a_1_1; the same
        // request in background gives pkg.a_1_0.
        return String.format(l,"%s_%d_%d", pn, provider_idx, isForeground() ? 1 : 0);
    }

    @Override
    public final int decrementNumUpdates(long timestamp) {
        return delegate.decrementNumUpdates(timestamp);
    }

    /**
     * Closes whichever interval is open, then opens the one matching state. For example, fixStart
     * 1000 and updateFixState(5000, false) adds 4000 to fixDuration and sets noFixStart to 5000. A
     * timestamp of 0 opens nothing, since 0 means closed.
     */
    public final void updateFixState(long timestamp, boolean state) {
        accumulateDurations(timestamp);

        fixStart = state ? timestamp : 0;
        noFixStart = state ? 0 : timestamp;
    }

    /**
     * A start of 0 means no interval is open. For example, a noFixStart of 1000 and a
     * timestamp of 4000 add 3000. The starts are reset, so calling twice adds nothing more.
     */
    public final void accumulateDurations(long timestamp) {
        if(noFixStart > 0) {
            noFixDuration += (timestamp - noFixStart);
            noFixStart = 0;
        }
        if(fixStart > 0) {
            fixDuration += (timestamp - fixStart);
            fixStart = 0;
        }
    }

    @Override
    public final long getAccumulatedBackgroundDuration() {
        return delegate.getAccumulatedBackgroundDuration();
    }

    @Override
    public final long getBackgroundEnterTime() {
        return delegate.getBackgroundEnterTime();
    }

    @Override
    public final String getCallbackType() {
        // The label comes only from the delegate's listener flag: Listener when set, PendingIntent
        // otherwise.
        return delegate.isListenerType() ? "Listener" : "PendingIntent";
    }

    @Override
    public final int getCode() {
        // Every request reports code 0, so the code does not tell requests apart.
        return 0;
    }

    @Override
    public final long getExpirationTime() {
        return delegate.getExpirationTime();
    }

    @Override
    public final long getInterval() {
        return delegate.getInterval();
    }

    @Override
    public final long getLastUpdateTime() {
        // Returns the delegate's value; the public lastUpdateTime field on this proxy is a
        // separate value.
        return delegate.getLastUpdateTime();
    }

    @Override
    public final String getListenerId() {
        return delegate.getListenerId();
    }

    @Override
    public final long getMaxWaitTime() {
        return delegate.getMaxWaitTime();
    }

    @Override
    public final long getMinUpdateInterval() {
        return delegate.getMinUpdateInterval();
    }

    @Override
    public final String getPackageName() {
        String packageName = delegate.getPackageName();

        // distinguish per caller in same package
        if("com.google.android.gms.persistent".equals(packageName) && delegate.getWorkSource() != null) {
            // The work source's text is appended with no separator, so buildKey and describe
            // differ per caller for this one package only.
            packageName = packageName + delegate.getWorkSource();
        }
        return packageName;
    }

    @Override
    public final int getPermission() {
        return delegate.getPermission();
    }

    @Override
    public final int getPid() {
        return delegate.getPid();
    }

    @Override
    public final int getProcState() {
        return delegate.getProcState();
    }

    @Override
    public final List getProcessStatusInfos(long timestamp) {
        return delegate.getProcessStatusInfos(timestamp);
    }

    @Override
    public final String getProvider() {
        return delegate.getProvider();
    }

    @Override
    public final String getProviderName() {
        // Requester 1 reports the delegate's own provider, 3 and 4 fixed names, and any other
        // value, such as 0 or 2, reports GMS_FUSED.
        int requester = delegate.getRequester();
        switch (requester){
            case 1:
                return delegate.getProvider();
            case 3:
                return "slocation";
            case 4:
                return "measurement";
            default:
                return "GMS_FUSED";
        }
    }

    @Override
    public final int getQuality() {
        return delegate.getQuality();
    }

    @Override
    public final long getRemovedTime() {
        return delegate.getRemovedTime();
    }

    @Override
    public final List getRequestRecordList(long timestamp) {
        return delegate.getRequestRecordList(timestamp);
    }

    @Override
    public final long getRequestTime() {
        // Returns the delegate's time; the public requestTime field holds the construction
        // timestamp instead.
        return delegate.getRequestTime();
    }

    @Override
    public final int getRequester() {
        return delegate.getRequester();
    }

    @Override
    public final float getSmallestDisplacement() {
        return delegate.getSmallestDisplacement();
    }

    @Override
    public final int getUid() {
        return delegate.getUid();
    }

    @Override
    public final String getVersionName() {
        return delegate.getVersionName();
    }

    @Override
    public final StringArrayPrinter getWorkSource() {
        // Also read by getPackageName to build the per-caller suffix.
        return delegate.getWorkSource();
    }

    @Override
    public final boolean hasLocationCapability() {
        return delegate.hasLocationCapability();
    }

    @Override
    public final boolean isActiveRequest() {
        // Based on removed time alone: 0 means not yet removed, so the request counts as active.
        return getRemovedTime() == 0;
    }

    @Override
    public final boolean isAllowed() {
        return delegate.isAllowed();
    }

    @Override
    public final boolean isForeground() {
        // Feeds the last part of buildKey, so a call to setForeground changes the key.
        return delegate.isForeground();
    }

    @Override
    public final boolean isFullTracking() {
        return delegate.isFullTracking();
    }

    @Override
    public final boolean isHighPowerRequest() {
        return delegate.isHighPowerRequest();
    }

    @Override
    public final boolean isListenerType() {
        return delegate.isListenerType();
    }

    @Override
    public final boolean isOngoing() {
        // A request is always reported as ongoing, unlike the charging and speed states.
        return true;
    }

    @Override
    public final boolean isPassive() {
        return delegate.isPassive();
    }

    @Override
    public final boolean isRequestedInScreenOffState() {
        return delegate.isRequestedInScreenOffState();
    }

    @Override
    public final boolean isRestored() {
        return delegate.isRestored();
    }

    @Override
    public final boolean isSettingsByPass() {
        return delegate.isSettingsByPass();
    }

    @Override
    public final boolean isSingleShot() {
        return delegate.isSingleShot();
    }

    @Override
    public final boolean isSystemApp() {
        return delegate.isSystemApp();
    }

    /**
     * Like the setters below, this changes only the delegate; the proxy's own tracking fields are
     * separate and not touched.
     */
    @Override
    public final void setAllowed(boolean allowed) {
        delegate.setAllowed(allowed);
    }

    @Override
    public final void setBGTime(long time) {
        delegate.setBGTime(time);
    }

    @Override
    public final void setForeground(boolean foreground) {
        delegate.setForeground(foreground);
    }

    @Override
    public final void setInterval(long interval) {
        delegate.setInterval(interval);
    }

    @Override
    public final void setLastUpdateTime(long time) {
        delegate.setLastUpdateTime(time);
    }

    @Override
    public final void setMinUpdateInterval(long interval) {
        delegate.setMinUpdateInterval(interval);
    }

    @Override
    public final void setPackageName(String packageName) {
        delegate.setPackageName(packageName);
    }

    @Override
    public final void setRemovedTime(long time) {
        delegate.setRemovedTime(time);
    }

    @Override
    public final void setRequestTime(long time) {
        delegate.setRequestTime(time);
    }

    @Override
    public final void setRequester(int requesterId) {
        delegate.setRequester(requesterId);
    }

    @Override
    public final void setRestored(boolean restored) {
        delegate.setRestored(restored);
    }

    @Override
    public final void setStartProcessStatusInfo(RequestState state) {
        delegate.setStartProcessStatusInfo(state);
    }

    @Override
    public final void setStopProcessStatusInfo(RequestState state) {
        delegate.setStopProcessStatusInfo(state);
    }

    /**
     * Always returns null.
     */
    @Override
    public final ILocationRequestInfo snapshot(long timestamp) {
        return null;
    }

    @Override
    public final String toString() {
        // Used by describe, so the APP label shows the delegate's text.
        return delegate.toString();
    }
}
