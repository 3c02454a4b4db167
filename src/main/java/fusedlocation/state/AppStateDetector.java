/*
 * Picks one "root cause" app from the active location requests, keeps it as the tracker's current
 * state, and reports its use through the owner, which is cast to FusedRequestManager. onTick and
 * computeStateDuration call getAppSnapshotIfChanged. That method filters and maps the requests,
 * drops provider packages, prefers foreground apps, and chooses the one with the shortest
 * interval. It returns null when that app matches the current snapshot. saveSnapshot then notes
 * GPS operations when the uid changes, signals tracking-mode start and end, and finalizes and logs
 * the previous snapshot through logSnapshot. With a null owner nothing is logged or noted.
 */
package fusedlocation.state;

import android.support.v4.media.session.FlpLog;

import app.control.InfoMapper;
import app.control.RequestDataHolder;

import app.filter.RequestFilter;

import app.brimevia.bigdata.BigdataLogger;

import app.brimevia.model.LocationFeature;
import app.brimevia.model.LocationPolicy;
import app.brimevia.model.StatusSingleton;

import app.state.EventType;
import app.state.FixState;
import app.state.StateTracker;

import location.request.LocationRequestProxy;

import locationhelper.LocationHelper;

import strings.TextMatcher;

import com.android.server.location.nsflp.ILocationRequestInfo;
import com.sec.location.nsflp2.manager.FusedRequestManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public final class AppStateDetector extends StateTracker {
    /**
     * Set on each snapshot computation to whether any foreground request matches
     * RequestFilter(15). Only changes are logged.
     */
    public boolean navigationRunning = false;
    /**
     * May be null, which turns off all logging and GPS-operation notes. When present it is cast to
     * FusedRequestManager, so any other implementation would throw.
     */
    public final AppStateListener owner;
    public LocationRequestProxy currentSnapshot;

    public AppStateDetector(AppStateListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onStateEntered(long timestamp, EventType enteredState) {
        if (this.currentState == null)
            return;
        LocationRequestProxy snapshot = (LocationRequestProxy) this.currentState;
        if (snapshot.isDummy)
            return;
        // Fix states change the snapshot's fix state. Other states and dummy snapshots are
        // ignored.
        if (enteredState == FixState.FIRST_FIX || enteredState == FixState.RECOVERED){
            // true marks a fix gained at timestamp, and LOST below passes false. The proxy uses
            // these to split fixDuration and noFixDuration.
            snapshot.updateFixState(timestamp, true);
            return;
        }
        if (enteredState == FixState.LOST){
            snapshot.updateFixState(timestamp, false);
            return;
        }
    }

    @Override
    public final void onStateExited(long timestamp) {
        FlpLog.debug("sessionStop for AppState");
        // If every entry in stateHistory matches RequestFilter(16), the exit leaves the current
        // snapshot untouched.
        if (stateHistory.values().stream().allMatch(new RequestFilter(16)))
            return;
        LocationRequestProxy snapshot = (LocationRequestProxy) currentState;
        if (snapshot != null && !snapshot.isDummy) {
            // Closes the open fix or no-fix span before the GPS-operation note and logSnapshot
            // read the durations.
            snapshot.accumulateDurations(timestamp);
            if (!snapshot.isDummy) {
                AppStateListener owner = this.owner;
                if (owner != null) {
                    ((FusedRequestManager)owner).noteGpsOperation(3, null);
                }
                logSnapshot(timestamp, snapshot);
            }
        }
    }

    @Override
    public final void onTick(long time) {
        // A changed app is saved with no previous snapshot, so the uid-change branch in
        // saveSnapshot notes only the new app and finalizes nothing. With no change, a new proxy
        // built from time and null becomes the current state instead.
        LocationRequestProxy result = getAppSnapshotIfChanged(time, false);
        if (result != null)
            saveSnapshot(time, null, result);
        else
            result = new LocationRequestProxy(time, null);

        currentSnapshot = result;
        enterState(time, currentSnapshot);
    }

    @Override
    public final long computeStateDuration(long time, Integer... objArr) {
        if (objArr.length < 1) {
            FlpLog.warn("AppState_FLP", "Invalid parameters");
            return -1L;
        }
        LocationRequestProxy snapshot = getAppSnapshotIfChanged(time, objArr[0] == 1);
        if (snapshot != null) {
            LocationRequestProxy previous = (LocationRequestProxy) currentState;
            /** save log about app that requested previous snapshot */
            enterState(time, snapshot);
            // previous was read before enterState, so saveSnapshot receives the outgoing snapshot
            // rather than the new one.
            saveSnapshot(time, previous, snapshot);
            return time;
        }
        return -1L;
    }

    public final void logSnapshot(long timestamp, LocationRequestProxy snapshot) {
        if (owner == null)
            return;
        // Example: requestTime 1,000,000 and timestamp 1,200,000 give 200,000 ms, above the
        // 180,000 ms minimum for the NSNR record.
        long runningTime = (timestamp - snapshot.requestTime);
        long MIN_RUNNING_TIME = 180 * 1000;
        long MIN_REQUEST_INTERVAL = LocationPolicy.MIN_INTERVAL_MS;
        if (runningTime > MIN_RUNNING_TIME && !snapshot.delegate.isRequestedInScreenOffState() && snapshot.delegate.getInterval() < MIN_REQUEST_INTERVAL && snapshot.delegate.isForeground()) {
            FlpLog.info("AppDetector_FLP", "NSNR logged for running " + runningTime + " ms, " + snapshot);
            Map attrs = new LinkedHashMap();
            attrs.put("PK_NAM", snapshot.getPackageName());
            attrs.put("PK_VER", snapshot.delegate.getVersionName());
            attrs.put("LP_INF", LocationPolicy.providerToCode(snapshot.delegate.getProvider(), snapshot.delegate.getQuality()));
            attrs.put("RQ_INT", String.valueOf(snapshot.delegate.getInterval()));
            attrs.put("RT_RUN", String.valueOf(runningTime));
            // Adds any still-open span. Example: fixDuration 50,000 with fixStart 1,150,000 at
            // timestamp 1,200,000 reports 100,000. The no-fix total follows the same rule and is
            // omitted when it is 0.
            long fixDuration = snapshot.fixDuration;
            if (snapshot.fixStart > 0)
                fixDuration += (timestamp - snapshot.fixStart);
            attrs.put("FIXS", String.valueOf(fixDuration));
            long noFixDuration = snapshot.noFixDuration;
            if (snapshot.noFixStart > 0)
                noFixDuration += (timestamp - snapshot.noFixStart);
            if (noFixDuration > 0)
                attrs.put("PLDR", String.valueOf(noFixDuration));
            attrs.put("DIST", String.valueOf(snapshot.distance));
            attrs.put("ACST", String.valueOf(snapshot.stillCount));
            attrs.put("ACWK", String.valueOf(snapshot.walkCount));
            attrs.put("ACRN", String.valueOf(snapshot.runCount));
            attrs.put("ACBC", String.valueOf(snapshot.bicycleCount));
            attrs.put("ACVC", String.valueOf(snapshot.vehicleCount));
            LocationFeature feature = LocationFeature.NSNR;
            ((BigdataLogger) ((FusedRequestManager)owner).bigdataSink).recordLog(timestamp, feature, attrs, null);
        } else
            FlpLog.debug("NSNR logging condition not satisfied, runtime=" + runningTime + ", interval=" + snapshot.delegate.getInterval() + ", isForeground=" + snapshot.delegate.isForeground());
        // Screen-off time accumulates in lastUpdateTime across calls. Example: startTime
        // 1,000,000, timestamp 1,090,000 and screenOn false add 90,000 ms, which passes the 60,000
        // ms NSMA threshold if the other conditions hold.
        if (!snapshot.isDummy) {
            // lastUpdateTime grows only while screenOn is false. startTime advances
            // every time.
            if (!StatusSingleton.INSTANCE.screenOn)
                snapshot.lastUpdateTime += timestamp - snapshot.startTime;
            snapshot.startTime = timestamp;
            if ((snapshot.lastUpdateTime > 1*60*1000) && (snapshot.delegate.getInterval() < MIN_REQUEST_INTERVAL) && (snapshot.isWhitelisted && snapshot.delegate.isRequestedInScreenOffState() && !snapshot.isFusedPackage && !snapshot.isFiltered && !snapshot.delegate.isSystemApp())) {
                // Packages matching the provider names and system packages are excluded, matching
                // the removal done in getAppSnapshotIfChanged.
                if (snapshot.getPackageName() != null && (TextMatcher.contains(snapshot.getPackageName(), "com.google.android.gms") || TextMatcher.contains(snapshot.getPackageName(), "(slocation)"))){
                    /** provider packages are not logged */
                } else if (LocationHelper.isSystemPackage(snapshot.getPackageName())){
                    /** system packages */
                } else {
                    Map attrs = new LinkedHashMap();
                    attrs.put("PK_NAM", snapshot.getPackageName());
                    attrs.put("PK_VER", snapshot.delegate.getVersionName());
                    attrs.put("LP_INF", snapshot.getProviderName());
                    attrs.put("RQ_INT", String.valueOf(snapshot.delegate.getInterval()));
                    attrs.put("RT_RUN", String.valueOf(runningTime));
                    // startTime was already moved to timestamp above, so RT_LOF reports the
                    // screen-off total accumulated in this call and earlier ones.
                    if (!StatusSingleton.INSTANCE.screenOn)
                        snapshot.lastUpdateTime += timestamp - snapshot.startTime;
                    snapshot.startTime = timestamp;
                    attrs.put("RT_LOF", String.valueOf(snapshot.lastUpdateTime));
                    attrs.put("ST_GRD", snapshot.delegate.isForeground() ? "1" : "0");
                    attrs.put("ST_LCD", String.valueOf(!snapshot.delegate.isRequestedInScreenOffState()));
                    attrs.put("CB_TYPE", snapshot.getCallbackType());
                    ((BigdataLogger) ((FusedRequestManager) owner).bigdataSink).recordLog(timestamp, LocationFeature.NSMA, attrs, null);
                }
            }
        }
    }

    /**
     * Returns the chosen app only when it differs from the current snapshot in foreground flag,
     * interval, package name, uid, provider or whitelist flag. It returns null when nothing is
     * active, no candidate remains, or nothing changed. A dummy or null current snapshot always
     * counts as changed.
     */
    public final LocationRequestProxy getAppSnapshotIfChanged(long time, boolean gpsBlocked) {
        FlpLog.debug("getAppSnapshotIfChanged, time=" + time);
        List requestList = (List) RequestDataHolder.instance.getAllActiveRequests().stream().
                filter(new RequestFilter(28)).
                filter(new RequestFilter(14)).
                map(new InfoMapper(2, time)).
                collect(Collectors.toList());

        if (requestList.isEmpty()) {
            FlpLog.debug("No active app info in getAppSnapshotIfChanged, time=" + time);
            return null;
        }

        // A CopyOnWriteArrayList iterator works on a snapshot, so removing elements during the
        // loop does not throw ConcurrentModificationException.
        List resultList = new CopyOnWriteArrayList(requestList);
        Iterator iterator = resultList.iterator();
        while (iterator.hasNext()) {
            LocationRequestProxy element = (LocationRequestProxy) iterator.next();
            if (element.getPackageName() != null && (TextMatcher.contains(element.getPackageName(), "com.google.android.gms") || TextMatcher.contains(element.getPackageName(), "(slocation)"))){
                    FlpLog.debug("removeProviderPackages, removed " + element.getPackageName() + " from resultList");
                    resultList.remove(element);
            }
        }
        // If every request came from a provider package, the unfiltered list is kept so that a
        // candidate still exists.
        if (!resultList.isEmpty()) {
            FlpLog.debug("removeProviderPackages, refinedList size=" + resultList.size());
            List refinedList = resultList;
            requestList = refinedList;
        } else
            FlpLog.debug("removeProviderPackages, resultList size=" + requestList.size());

        List foregroundList = new ArrayList();
        List backgroundList = new ArrayList();
        Iterator iterator3 = requestList.iterator();

        while (iterator3.hasNext()) {
            LocationRequestProxy app = (LocationRequestProxy) iterator3.next();
            if (app.delegate.isForeground()) foregroundList.add(app);
            else backgroundList.add(app);
        }
        // backgroundList becomes the candidate list. It holds the foreground apps when any exist,
        // and otherwise the background ones.
        if (!foregroundList.isEmpty()) {
            backgroundList = foregroundList;
        }

        boolean isForegroundNavigation = foregroundList.stream().anyMatch(new RequestFilter(15));
        if (navigationRunning != isForegroundNavigation) {
            navigationRunning = isForegroundNavigation;
            FlpLog.debug("navigation running in foreground, " + (isForegroundNavigation ? "start" : "stop"));
        }

        LocationRequestProxy rootCauseApp = null;
        if (backgroundList.isEmpty()) {
            FlpLog.warn("AppState_FLP", "No app list to get the main cause app");
            rootCauseApp = null;
        } else {
            // Background intervals are floored at 600,000 ms before comparing. Example: background
            // A at 60,000 and B at 30,000 both become 600,000, so the earlier getRequestTime wins.
            // A foreground candidate at 5,000 would beat both.
            long requestInterval;
            Iterator<LocationRequestProxy> iterator5 = backgroundList.iterator();
            while (iterator5.hasNext()) {
                LocationRequestProxy app = (LocationRequestProxy) iterator5.next();
                if (rootCauseApp == null){
                    FlpLog.debug("Set the rootCauseApp by null, " + app.getPackageName());
                    rootCauseApp = app;
                } else {
                    requestInterval = app.delegate.getInterval();
                    if (!app.delegate.isForeground())
                        requestInterval = Math.max(requestInterval, 10 * 60 * 1000);
                    long recentInterval = rootCauseApp.delegate.getInterval();

                    if (!rootCauseApp.delegate.isForeground())
                        recentInterval = Math.max(recentInterval, 10 * 60 * 1000);
                    if (requestInterval < recentInterval) {
                        rootCauseApp = app;
                        FlpLog.debug("Changed as rootCauseApp by comparing interval, " + app.getPackageName());
                    } else if (requestInterval == recentInterval && app.delegate.getRequestTime() < rootCauseApp.delegate.getRequestTime()) {
                        rootCauseApp = app;
                        FlpLog.debug("Changed as rootCauseApp by comparing time, " + app.getPackageName());
                    }
                }
            }
        }
        if (rootCauseApp != null && !rootCauseApp.isDummy) {
            rootCauseApp.updateFixState(time, gpsBlocked);
            // Filtered and whitelisted apps get a category suffix from the policy sets. A null
            // name becomes "null(Unknown)" through string concatenation.
            if (rootCauseApp.isFiltered && rootCauseApp.isWhitelisted) {
                String packageName = rootCauseApp.getPackageName();
                FlpLog.debug("Add the postfix for Navigation[" + packageName + "]");
                String postfix = "(Unknown)";
                if (packageName != null) {
                    if (LocationPolicy.primaryEncodedSet.contains(packageName) || LocationPolicy.secondaryEncodedSet.contains(packageName))
                        postfix = "(Navigation)";
                    else if (LocationPolicy.tertiaryEncodedSet.contains(packageName))
                        postfix = "(Riding)";
                }
                rootCauseApp.setPackageName(packageName + postfix);
            }
            LocationRequestProxy before = (LocationRequestProxy) this.currentState;
            if (before != null && !before.isDummy && rootCauseApp.delegate.isForeground() == before.delegate.isForeground() && rootCauseApp.delegate.getInterval() == before.delegate.getInterval() && rootCauseApp.getPackageName().equals(before.delegate.getPackageName()) && rootCauseApp.delegate.getUid() == before.delegate.getUid() && rootCauseApp.delegate.getProvider().equals(before.delegate.getProvider()) && rootCauseApp.isWhitelisted == before.isWhitelisted) {
                return null;
            } else {
                return rootCauseApp;
            }
        } else {
            FlpLog.warn("AppState_FLP", "Failed to get valid snapshot");
            return null;
        }
    }

    /** request app : LocationRequestProxy rootCauseApp
     * last requested app : LocationRequestProxy lastSnapshot
     */
    public final void saveSnapshot(long time, LocationRequestProxy lastSnapshot, LocationRequestProxy rootCauseApp) {
        if (this.owner == null)
            return;

        FlpLog.info("AppState_FLP", "Success to save #" + this.stateHistory.size() + " snapshot in appStateMap, time=" + time + " / appList=" + rootCauseApp);
        ILocationRequestInfo currentInfo = rootCauseApp.delegate;
        // rootCauseApp must be non-null. The GPS-operation notes and tracking-mode start run only
        // when there was no real previous snapshot or the uid changed.
        if (lastSnapshot == null || lastSnapshot.isDummy || lastSnapshot.delegate.getUid() != currentInfo.getUid()) {
            if (lastSnapshot != null && !lastSnapshot.isDummy)
                ((FusedRequestManager) owner).noteGpsOperation(2, lastSnapshot.delegate);
            if (!rootCauseApp.isDummy) {
                ((FusedRequestManager) owner).noteGpsOperation(1, currentInfo);

                /** Check if tracking mode is started */
                if (rootCauseApp.isFiltered && rootCauseApp.isWhitelisted)
                ((FusedRequestManager)owner).onTrackingModeStarted(time, rootCauseApp, true);
            }
        }
            // Runs even when the uid is unchanged: the outgoing snapshot always has its durations
            // closed, its tracking mode ended if it was filtered and whitelisted, and its records
            // logged.
            if (lastSnapshot != null && !lastSnapshot.isDummy) {
                lastSnapshot.accumulateDurations(time);
                /** Check if tracking mode exited */
                if (lastSnapshot.isFiltered && lastSnapshot.isWhitelisted)
                    ((FusedRequestManager)owner).onTrackingModeStarted(time, lastSnapshot, false);
                logSnapshot(time, lastSnapshot);
            }
    }
}
