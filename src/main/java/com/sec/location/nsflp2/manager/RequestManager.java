/*
 * Tracks location requests from several requesters in the shared LocationRequestData singleton,
 * where each provider has an active and a paused list and listener ids sit in matching active and
 * paused sets. Bundles from the location service, permission, foreground and foreground-service
 * changes, and expiry sweeps change that data through addLocationRequest, removeLocationRequest
 * and pauseOrResumeRequest. Most paths then pass the affected requests to the base class through
 * onLocationRequestUpdated with a RequestAction. Several changes run under requests.lock, and
 * after binding completes the active gps requests are pulled from the service and restored. The
 * dump methods turn the same data into text.
 */
package com.sec.location.nsflp2.manager;

import app.control.InfoMapper;
import app.control.ListenerCollector;
import app.control.ListenerIdPredicate;
import app.control.ListenerMonitor;
import app.control.LocationRequestData;
import app.control.LocationStatsCollector;
import app.control.RecordCollector;
import app.control.RequestDataHolder;
import app.control.RequestDumper;
import app.control.RequestSnapshot;
import app.control.RequestStateBuilder;
import app.control.RequestStatus;
import app.control.SetUpdater;
import app.control.EventDispatcher;
import app.control.StatusChange;
import app.control.StatusTracker;
import app.control.StopRequestsConsumer;
import app.control.TimePredicate;
import app.control.UidPredicate;
import app.filter.LongExtractor;
import app.filter.MappingFunction;
import app.filter.RequestFilter;
import app.brimevia.bigdata.BigdataLogger;
import app.brimevia.model.BigdataSink;
import app.brimevia.model.LocationFeature;
import app.brimevia.model.LocationPolicy;
import app.brimevia.model.StateMapper;
import app.brimevia.model.StatusSingleton;
import app.brimevia.model.TimeFormat;
import gps.utlog.LocationManagerController;
import locationhelper.LocationHelper;
import session.RequestConsumer;

import android.content.Context;
import android.location.INSLocationCallback;
import android.location.LocationConstants;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.session.FlpLog;

import com.android.server.location.nsflp.ILocationRequestInfo;
import com.android.server.location.nsflp.LocationRequestInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Subclass of ManagerBase that reports its request changes upward through
 * super.onLocationRequestUpdated and overrides its bind, permission and logging hooks.
 */
public final class RequestManager extends ManagerBase {
	/**
	 * Read by onForegroundServiceNotice, which ignores every notice while this is false; the
	 * constructor starts it at false.
	 */
	public boolean connected;
	/**
	 * Receives CountBase reports from addLocationRequest, which casts it to BigdataLogger; the
	 * constructor stores the logger it is given here.
	 */
	public final BigdataSink countBaseListener;
	/**
	 * Holds a buffer of recent background requests for each package and provider; its store object
	 * is the lock that guards those buffers.
	 */
	public final LocationStatsCollector countBaseTracker;
	/**
	 * Records passive and measurement data listeners; it is built with the same sink as
	 * countBaseListener.
	 */
	public final ListenerMonitor passiveListenerHandler;
	/**
	 * Gives access to the location service callback used for the request sync, and to per-uid
	 * process state.
	 */
	public final LocationManagerController lmsConnector;
	/**
	 * Shared singleton, so any other code reading RequestDataHolder.instance sees the same lists,
	 * sets and lock.
	 */
	public final LocationRequestData requests = RequestDataHolder.instance;

	/**
	 * Builds the CountBase tracker with an empty concurrent map and its own lock object, so
	 * addLocationRequest can use both at once.
	 */
	public RequestManager(Context ctx, BigdataLogger sink, LocationManagerController lmsProxy, Looper looper) {
		super(ctx, looper);
		connected = false;
		countBaseListener = sink;
		lmsConnector = lmsProxy;
		LocationStatsCollector tracker = new LocationStatsCollector();
		tracker.current = new ConcurrentHashMap<>();
		tracker.store = new Object();
		countBaseTracker = tracker;
		passiveListenerHandler = new ListenerMonitor(sink);
	}

	/**
	 * Maps the requester codes used across this class to log labels; any code other than 1 to 4
	 * gives "Unknown". removeLocationRequest uses the same codes to choose which providers to
	 * stop.
	 */
	public static String getRequesterName(int requester) {
		switch (requester) {
			case 1:
				return "LocationManager";
			case 2:
				return "FusedLocationApi";
			case 3:
				return "SLocation";
			case 4:
				return "MeasurementCallback";
			default:
				return "Unknown";
		}
	}


	/**
	 * Finds every request of the uid in both the active and the paused lists and flips its
	 * foreground flag. It adds the time spent in background when an app comes back, for example
	 * entering background at 10000 and returning at 25000 adds 15000 ms. Only high-power requests
	 * that changed are reported.
	 */
	public final void updateForegroundStatus(long timeMs, int uid, boolean foreground) {
		LocationRequestData data = this.requests;
		List<ILocationRequestInfo> matches;
		// With no active or paused listener ids there is nothing to scan, so matches stays null
		// and the method returns below.
		if (data.activeListenerIds.isEmpty() && data.pausedListenerIds.isEmpty()) {
			matches = null;
		} else {
			ArrayList<ILocationRequestInfo> collected = new ArrayList<>();
			// Paused requests are searched as well, so they keep correct foreground bookkeeping
			// while they are not running.
			data.activeRequests.values().stream().flatMap(new MappingFunction(23)).filter(new UidPredicate(uid, 0)).forEach(new RecordCollector(0, collected));
			data.pausedRequests.values().stream().flatMap(new MappingFunction(23)).filter(new UidPredicate(uid, 1)).forEach(new RecordCollector(0, collected));
			matches = collected;
		}
		if (matches == null || matches.isEmpty()) {
			return;
		}
		ArrayList<ILocationRequestInfo> list = new ArrayList<>();
		for (ILocationRequestInfo info : matches) {
			// Requests already in the new state are skipped, so a repeated notification cannot add
			// the background duration twice.
			if (info.isForeground() != foreground) {
				String usage = foreground ? "foreground" : "background";
				FlpLog.debug("updateProcessStats, " + info.getPackageName() + "[" + info.getUid() + "] is changed to " + usage + " status");
				if (foreground) {
					// This must run before setBGTime below, which overwrites the background enter
					// time this subtraction reads.
					info.addBGDuration(timeMs - info.getBackgroundEnterTime());
				}
				info.setForeground(foreground);
				// A background time of 0 means foreground; otherwise it holds the moment
				// background began.
				info.setBGTime(foreground ? 0L : timeMs);
				info.addRequestDataState(new RequestStateBuilder(timeMs, 6, foreground).build());
				if (info.isHighPowerRequest()) {
					list.add(info);
				}
			}
		}
		// Only high-power requests are passed on with FOREGROUND_CHANGED; other changes are kept
		// only in each request's state history.
		if (!list.isEmpty()) {
			super.onLocationRequestUpdated(timeMs, list, RequestAction.FOREGROUND_CHANGED);
		}
	}

	/**
	 * Builds a text timeline of status changes for batched requests, from current requests that
	 * pass the filter plus completed records, grouped by a string key. The window runs from
	 * max(now - after, 0) to now. The first line holds the start, the end and every RequestStatus
	 * name; each group then gets one line of changes.
	 */
	public final String dumpBatchedRequests(long after, long now) {
		StringBuilder sb = new StringBuilder();
		LocationRequestData data = this.requests;
		List<ILocationRequestInfo> batchedReqs = (List) data.getAllRequests().stream().filter(new RequestFilter(28)).collect(Collectors.toList());
		batchedReqs.addAll(data.completedRecords);
		// Clamped so the window never starts before 0; for example now=10000 and after=60000 gives
		// a start of 0.
		long startTime = Math.max(now - after, 0L);
		Map<String, List<ILocationRequestInfo>> grouped = (Map<String, List<ILocationRequestInfo>>) batchedReqs.stream().filter(new TimePredicate(3, startTime)).collect(Collectors.groupingBy(new MappingFunction(26)));
		// An empty string, with no header, means nothing in the window.
		if (grouped.isEmpty()) {
			return "";
		}
		String fields = (String) Arrays.stream(RequestStatus.values()).map(new MappingFunction(3)).collect(Collectors.joining(","));
		sb.append(TimeFormat.format(startTime));
		sb.append("/");
		sb.append(TimeFormat.format(now));
		sb.append("/");
		sb.append(fields);
		sb.append("\n");
		for (Map.Entry<String, List<ILocationRequestInfo>> e : grouped.entrySet()) {
			sb.append(e.getKey());
			sb.append("/");
			List<ILocationRequestInfo> reqs = e.getValue();
			// Status entries from all requests in the group are merged and sorted by time before
			// StatusTracker folds them into changes.
			List statusList = (List) reqs.stream().map(new InfoMapper(1, now)).flatMap(new MappingFunction(23)).sorted(Comparator.comparingLong(new LongExtractor(8))).collect(Collectors.toList());
			String line;
			if (statusList.isEmpty()) {
				line = "";
			} else {
				StringBuilder entries = new StringBuilder();
				StatusTracker timeline = new StatusTracker();
				ArrayList timelineEntries = timeline.changes = new ArrayList<>();
				timeline.currentStatus = null;
				timeline.refCount = 0;
				// EventDispatcher feeds each sorted entry into the tracker, which fills
				// timelineEntries through the shared changes list.
				statusList.forEach(new EventDispatcher(1, timeline));
				Iterator iterator = timelineEntries.iterator();
				// Each change is formatted against the time of the change before it, and the first
				// against the window start.
				long lastTime = startTime;
				StatusChange lastBefore = null;
				long lineCount = 1L;
				while (iterator.hasNext()) {
					StatusChange entry = (StatusChange) iterator.next();
					// Changes before the window are not printed; only the latest one is kept, so
					// the state in force at the window start can be shown.
					if (entry.timestamp < startTime) {
						lastBefore = entry;
						continue;
					}
					entries.append(RequestDumper.formatStatusChange(lastTime, entry));
					// Break the output into lines of about 2048 characters
					if (entries.length() >= 2048L * lineCount) {
						entries.append('\n');
						lineCount += 1L;
					}
					lastTime = entry.timestamp;
				}
				// The last state before the dump window is shown from its start
				if (lastBefore != null) {
					// Put at the front with startTime as its earlier time, so this state covers
					// the window from its start up to the first change inside it.
					entries.insert(0, RequestDumper.formatStatusChange(startTime, lastBefore));
				}
				// A trailing comma left by the last entry is dropped; an empty builder is left as
				// it is.
				int length = entries.length();
				if (length > 0) {
					length--;
					if (entries.charAt(length) == ',') {
						entries.deleteCharAt(length);
					}
				}
				line = entries.toString();
			}
			sb.append(line);
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * StateMapper.indexOf picks the view: 0 gives every request record with its details and
	 * status, 1 gives active requests by provider, 2 gives paused requests by provider, and any
	 * other value returns null.
	 */
	public final StringBuilder dumpRequests(int statusType, long elapsedMs) {
		int type = StateMapper.indexOf(statusType);
		if (type != 0) {
			if (type == 1) {
				StringBuilder sb = new StringBuilder();
				LocationRequestData data = this.requests;
				boolean hasActive = false;
				// Providers with no list or an empty list are skipped; if every provider is empty,
				// a single notice line is written.
				for (String provider : (HashSet<String>) data.knownProviders) {
					List<ILocationRequestInfo> list = data.getRequestList(provider);
					if (list != null && list.size() > 0) {
						hasActive = true;
						sb.append("[");
						sb.append(provider);
						sb.append("]\n");
						RequestDumper.appendRequestList(elapsedMs, sb, list);
					}
				}
				if (!hasActive) {
					sb.append("- No active request for all providers\n");
				}
				return sb;
			}
			if (type != 2) {
				return null;
			}
			StringBuilder sb2 = new StringBuilder();
			LocationRequestData data2 = this.requests;
			boolean hasPaused = false;
			for (String provider2 : (HashSet<String>) data2.knownProviders) {
				List<ILocationRequestInfo> list2 = (List) data2.pausedRequests.get(provider2);
				if (list2 != null && list2.size() > 0) {
					hasPaused = true;
					sb2.append("[");
					sb2.append(provider2);
					sb2.append("]\n");
					RequestDumper.appendRequestList(elapsedMs, sb2, list2);
				}
			}
			if (!hasPaused) {
				sb2.append("- No paused request for all providers\n");
			}
			return sb2;
		}
		LocationRequestData data3 = this.requests;
		StringBuilder sb3 = new StringBuilder();
		// The record list is read under the same lock that request changes take.
		synchronized (data3.lock) {
			for (RequestSnapshot r : (List<RequestSnapshot>) data3.getRequestRecords(elapsedMs)) {
				RequestDumper.appendRequestDetails(elapsedMs, sb3, r);
				RequestDumper.appendRecordStatus(elapsedMs, sb3, r);
				sb3.append("\n");
			}
		}
		return sb3;
	}

	/**
	 * Compares the stored allowed flag with a fresh onCheckLocationAccess result. The request is
	 * moved between active and paused only when the two differ, and the move is labelled APP_OPS.
	 * The process state, capability and permission values are only logged and recorded.
	 */
	public final void updateAllowedStatus(long nowMs, ILocationRequestInfo request, int procState, boolean hasLocationCapability, int permission) {
		boolean currentAllowed = request.isAllowed();
		boolean newAllowed = onCheckLocationAccess(request);
		if (currentAllowed != newAllowed) {
			FlpLog.info("RequestManager_FLP", "handleLocationAccessChange from " + currentAllowed + " to " + newAllowed + " of " + request);
			request.setAllowed(newAllowed);
			pauseOrResumeRequest(nowMs, request, newAllowed, LocationConstants.PAUSED_BY.APP_OPS, procState, hasLocationCapability, permission);
		}
	}

	/**
	 * Handles add, remove and update bundles for data listeners. Passive listener types only reach
	 * passiveListenerHandler. Other types become requests on the "measurement" provider with
	 * requester code 4. Comparing the measurement list before and after the change decides whether
	 * onMeasurementCallbackEnabled is called.
	 */
	public final void handleDataListenerMessage(long nowMs, Bundle extras, LocationConstants.STATE_TYPE stateType) {
		LocationConstants.LISTENER_TYPE listenerType = (LocationConstants.LISTENER_TYPE) extras.getParcelable("listenerType");
		String packageName = extras.getString("packageName");
		String listenerId = extras.getString("listenerid");
		int procState = extras.getInt("procState", -1);
		boolean locCapability = extras.getBoolean("hasLocationCapability", false);
		int uid = extras.getInt("uid");
		int pid = extras.getInt("pid");
		// Without a listener type or id the message cannot be matched, so it is dropped.
		if (listenerType == null || listenerId == null) {
			FlpLog.warn("RequestManager_FLP", "Invalid request");
			return;
		}
		if (listenerType.isPassiveType()) {
			if (packageName == null) {
				// A missing package name is looked up from uid and pid; adding still needs a
				// result, but removal goes ahead with whatever value is there.
				packageName = onGetPackageName(uid, pid, null);
			}
			if (stateType == LocationConstants.STATE_TYPE.ADD_DATA_LISTENER && packageName != null) {
				this.passiveListenerHandler.addListener(nowMs, listenerType, packageName, uid, listenerId);
				return;
			}
			if (stateType == LocationConstants.STATE_TYPE.REMOVE_DATA_LISTENER) {
				this.passiveListenerHandler.removeListener(listenerType, packageName, uid, listenerId);
				return;
			}
			return;
		}
		// Taken before any change so the final comparison can detect an empty to non-empty switch,
		// or the reverse.
		boolean wasSending = !this.requests.getRequestList("measurement").isEmpty();
		if (stateType == LocationConstants.STATE_TYPE.ADD_DATA_LISTENER) {
			boolean entrolled = extras.getBoolean("isAllowed");
			int permission = extras.getInt("permissionLevel");
			boolean fullTracking = extras.getBoolean("fullTracking", false);
			// One value, 1000 ms by default, serves as interval, minimum update interval and
			// maximum wait.
			int interval = extras.getInt("interval", 1000);
			if (packageName != null) {
				this.passiveListenerHandler.addListener(nowMs, listenerType, packageName, uid, listenerId);
				LocationRequestInfo.Builder builder = new LocationRequestInfo.Builder();
				builder.setPackageName(packageName).setVersionName(onGetPackageVersionName(packageName));
				builder.setListenerId(listenerId).setProvider("measurement");
				builder.setInterval(interval).setMinUpdateInterval(interval).setMaxWaitTime(interval);
				builder.setRequestTime(nowMs).setQuality(100).setForeground(onIsForegroundFromCache(uid));
				LocationRequestInfo.Builder builder2 = builder.setRequester(4);
				builder2.setAllowed(entrolled).setUid(uid).setPid(pid).setListenerType(true).setPermission(permission);
				builder2.setProcState(procState).setHasLocationCapability(locCapability).setIsFullTracking(fullTracking);
				ILocationRequestInfo info = builder2.build();
				// Added under the shared lock, the same way the remove and update paths change
				// data.
				synchronized (this.requests.lock) {
					addLocationRequest(nowMs, info);
				}
			} else {
				FlpLog.error("RequestManager_FLP", "Null parameters");
			}
		} else if (stateType == LocationConstants.STATE_TYPE.REMOVE_DATA_LISTENER) {
			List<ILocationRequestInfo> measurementList = this.requests.getRequestList("measurement");
			// The package name is found among active measurement requests first, then among paused
			// ones; if neither matches, nothing is removed.
			Optional<ILocationRequestInfo> optional = measurementList.stream().filter(new ListenerIdPredicate(listenerId, 8)).findAny();
			if (optional.isPresent()) {
				packageName = optional.get().getPackageName();
			} else {
				List<ILocationRequestInfo> removedList = (List) this.requests.pausedRequests.get("measurement");
				String pkg = (String) removedList.stream().filter(new ListenerIdPredicate(listenerId, 9)).findAny().map(new MappingFunction(26)).orElse(null);
				packageName = pkg;
			}
			if (packageName != null) {
				this.passiveListenerHandler.removeListener(listenerType, packageName, uid, listenerId);
				synchronized (this.requests.lock) {
					removeLocationRequest(nowMs, packageName, listenerId, 4, procState, locCapability);
				}
			}
		} else if (stateType == LocationConstants.STATE_TYPE.UPDATE_DATA_LISTENER) {
			boolean isActive = extras.getBoolean("isActive");
			int permission2 = extras.getInt("permissionLevel");
			LocationRequestData locReqData = this.requests;
			ArrayList<ILocationRequestInfo> list = new ArrayList<>();
			(isActive ? locReqData.pausedRequests : locReqData.activeRequests).forEach(new ListenerCollector(listenerId, list));
			// Returns before the final check, since nothing moved and the measurement state cannot
			// have changed.
			if (list.isEmpty()) {
				FlpLog.error("RequestManager_FLP", "onMeasurementsUpdated, No request info");
				FlpLog.debug("Status for measurement callback is not changed");
				return;
			}
			synchronized (this.requests.lock) {
				list.forEach(new PauseRequestConsumer(this, nowMs, isActive, procState, locCapability, permission2));
				super.onLocationRequestUpdated(nowMs, list, isActive ? RequestAction.RESUME : RequestAction.PAUSE);
			}
		} else {
			FlpLog.warn("RequestManager_FLP", "Invalid message for data listener");
			return;
		}
		// For example, the first measurement listener gives wasSending false and isControllerOn
		// true, so the callback is switched on; removing the last one switches it off.
		boolean isControllerOn = !this.requests.getRequestList("measurement").isEmpty();
		if (wasSending != isControllerOn) {
			onMeasurementCallbackEnabled(nowMs, isControllerOn);
		}
	}

	/**
	 * Moves the listener's requests into the allowed or paused state that the bundle asks for,
	 * with the reason it gives. The guard lets the change run unless the id is already only in the
	 * target set. For example, isAllowed true with the id paused and not active goes ahead, while
	 * an id already active and not paused only logs a warning.
	 */
	public final void handleAllowedChange(long nowMs, Bundle extras) {
		String listenerId = extras.getString("listenerid");
		boolean isAllowed = extras.getBoolean("isAllowed");
		LocationConstants.PAUSED_BY pausedBy = (LocationConstants.PAUSED_BY) extras.getParcelable("reason");
		int procState = extras.getInt("procState", -1);
		boolean locCapability = extras.getBoolean("hasLocationCapability", false);
		int permission = extras.getInt("permissionLevel");
		if (isAllowed != this.requests.activeListenerIds.contains(listenerId) || isAllowed == this.requests.pausedListenerIds.contains(listenerId)) {
			synchronized (this.requests.lock) {
				LocationRequestData locReqData = this.requests;
				ArrayList<ILocationRequestInfo> list = new ArrayList<>();
				(isAllowed ? locReqData.pausedRequests : locReqData.activeRequests).forEach(new ListenerCollector(listenerId, list));
				// Each collected request is moved with the bundle's reason; the whole batch is
				// then reported as RESUME or PAUSE in one call.
				list.forEach(new PauseRequestConsumer(this, nowMs, isAllowed, pausedBy, procState, locCapability, permission));
				super.onLocationRequestUpdated(nowMs, list, isAllowed ? RequestAction.RESUME : RequestAction.PAUSE);
			}
			return;
		}
		FlpLog.warn("RequestManager_FLP", "Already " + (isAllowed ? "active" : "paused") + " status !!!!!!");
	}

	/**
	 * Restores requests that the location service reports as active for one provider. The class
	 * loader is set first so the LocationRequestInfo entries can be unparcelled. Each entry is
	 * marked as requester 1, restored and requested now, then added straight to the data without
	 * addLocationRequest's checks. Allowed entries are reported as REQUEST and the rest as PAUSE.
	 */
	public final void syncActiveRequests(long timeMs, Bundle extras) {
		extras.setClassLoader(LocationRequestInfo.class.getClassLoader());
		String provider = extras.getString("provider");
		if (provider == null) {
			return;
		}
		ArrayList<LocationRequestInfo> requests = extras.getParcelableArrayList("activeRequests");
		if (requests != null) {
			FlpLog.info("RequestManager_FLP", "onActiveRequestSyncFromLms, provider=" + provider + " / activeRequests size=" + requests.size());
			ArrayList<ILocationRequestInfo> list = new ArrayList<>();
			ArrayList<ILocationRequestInfo> pausedList = new ArrayList<>();
			for (LocationRequestInfo info : requests) {
				// Read before the entry is changed, and used both for the start state and to
				// choose which report the entry joins.
				boolean isAllowed = info.isAllowed();
				info.setRequester(1);
				info.setRequestTime(timeMs);
				// The background start time follows the foreground flag, as in updateProcessStats.
				info.setBGTime(info.isForeground() ? 0L : timeMs);
				info.setRestored(true);
				if (info.getVersionName() == null) {
					info.setVersionName(onGetPackageVersionName(info.getPackageName()));
				}
				FlpLog.info("RequestManager_FLP", "onActiveRequestSyncFromLms, restored request " + info);
				// The start state has no real process importance here, so importance is set to -1.
				RequestStateBuilder stateBuilder = new RequestStateBuilder(timeMs, 2, info.isForeground());
				stateBuilder.importance = -1;
				stateBuilder.permission = info.getPermission();
				stateBuilder.locationCapability = isAllowed;
				info.setStartProcessStatusInfo(stateBuilder.build());
				this.requests.addRequest(info);
				if (isAllowed) {
					list.add(info);
				} else {
					pausedList.add(info);
				}
			}
			if (!list.isEmpty()) {
				super.onLocationRequestUpdated(timeMs, list, RequestAction.REQUEST);
			}
			if (!pausedList.isEmpty()) {
				super.onLocationRequestUpdated(timeMs, pausedList, RequestAction.PAUSE);
			}
		}
	}

	/**
	 * A posted notification puts the package in ignoredPackages and a removed one takes it out.
	 * Its active gps and GMS_FUSED requests are then reported as TRACKING_CHANGED, even when none
	 * match. Packages without location permission are ignored.
	 */
	public final void onForegroundServiceNotice(long nowMs, Bundle extras, boolean posted) {
		if (!this.connected) {
			FlpLog.warn("RequestManager_FLP", "Still not connected");
			return;
		}
		String packageName = extras.getString("packageName", "UNKNOWN");
		if (!onHasLocationPermission(packageName)) {
			return;
		}
		FlpLog.info("RequestManager_FLP", "Notification for foreground service from " + packageName + (posted ? "is Posted" : "is Removed"));
		if (posted) {
			this.requests.ignoredPackages.add(packageName);
		} else {
			this.requests.ignoredPackages.remove(packageName);
		}
		ArrayList<ILocationRequestInfo> updated = new ArrayList<>();
		List gpsRequests = (List) this.requests.activeRequests.get("gps");
		// Throws NullPointerException if the data has no gps list; the same holds for GMS_FUSED
		// below.
		Objects.requireNonNull(gpsRequests);
		gpsRequests.stream().filter(new ListenerIdPredicate(packageName, 5)).forEach(new RecordCollector(0, updated));
		List gmsRequests = (List) this.requests.activeRequests.get("GMS_FUSED");
		Objects.requireNonNull(gmsRequests);
		gmsRequests.stream().filter(new ListenerIdPredicate(packageName, 6)).forEach(new RecordCollector(0, updated));
		super.onLocationRequestUpdated(nowMs, updated, RequestAction.TRACKING_CHANGED);
	}

	// ManagerBase
	@Override
	public final void initBindComplete(long nowMs) {
		// Runs once binding completes and asks the service callback for active gps requests. A
		// RemoteException or NoSuchMethodError is logged and the sync is skipped, and a null
		// callback or null reply also skips it.
		FlpLog.debug("pullActiveRequestsFromLms");
		Bundle requestSyncInfo = null;
		try {
			INSLocationCallback lmsCallback = (INSLocationCallback) this.lmsConnector.callback;
			if (lmsCallback != null) {
				requestSyncInfo = lmsCallback.getActiveRequests("gps");
			}
		} catch (RemoteException | NoSuchMethodError e) {
			FlpLog.error("LocationManagerController_FLP", "pullActiveRequestsFromLms, ACTIVE_REQUESTS_SYNC_TRIGGER failed due to" + e);
		}
		if (requestSyncInfo != null) {
			FlpLog.info("RequestManager_FLP", "Try to sync with active request");
			syncActiveRequests(nowMs, requestSyncInfo);
		}
	}

	// ManagerBase
	@Override
	public final void onPermissionChanged(long nowMs, int uid, int grantedOp) {
		// Only non-system GMS_FUSED requests of the uid are checked again. Process state is
		// fetched once per pid and cached in this lazily created map, while failed lookups are not
		// cached, so they are tried again for the next request with that pid.
		HashMap<Integer, Bundle> pidStateCache = null;
		for (ILocationRequestInfo info : (List<ILocationRequestInfo>) this.requests.getAllRequests()) {
			if (info.getUid() == uid && !info.isSystemApp() && "GMS_FUSED".equals(info.getProvider())) {
				if (pidStateCache == null) {
					pidStateCache = new HashMap<>();
				}
				int pid = info.getPid();
				Bundle pidState = (Bundle) pidStateCache.get(info.getPid());
				if (pidState == null) {
					pidState = this.lmsConnector.getUidState(uid, pid);
					if (pidState == null) {
						FlpLog.warn("RequestManager_FLP", "Failed to get uid[" + uid + "] state");
					} else {
						pidStateCache.put(pid, pidState);
					}
				}
				if (pidState != null) {
					updateAllowedStatus(nowMs, info, pidState.getInt("procState", -1), pidState.getBoolean("hasLocationCapability", false), pidState.getInt("permissionLevel"));
				}
			}
		}
	}

	// ManagerBase
	@Override
	public final void onLoggingStarted(long timeMs, boolean available) {
		// Each start of logging sweeps expired GMS_FUSED requests.
		removeExpiredGmsRequests(timeMs);
	}

	/**
	 * Expired requests are taken from both the active and the paused GMS_FUSED lists, checked
	 * against nowMs. They are copied into their own list before RequestConsumer runs on each one,
	 * so the provider lists are not streamed while being acted on.
	 */
	public final void removeExpiredGmsRequests(long nowMs) {
		List<ILocationRequestInfo> expired = new ArrayList<>();
		// Throws NullPointerException if there is no GMS_FUSED active list; the paused check below
		// does the same.
		Objects.requireNonNull(this.requests.activeRequests.get("GMS_FUSED"));
		expired.addAll((Collection) ((List) this.requests.activeRequests.get("GMS_FUSED")).stream().filter(new TimePredicate(0, nowMs)).collect(Collectors.toList()));
		Objects.requireNonNull(this.requests.pausedRequests.get("GMS_FUSED"));
		expired.addAll((Collection) ((List) this.requests.pausedRequests.get("GMS_FUSED")).stream().filter(new TimePredicate(1, nowMs)).collect(Collectors.toList()));
		FlpLog.info("RequestManager_FLP", "removeExpiredGmsRequests, count=" + expired.size());
		expired.forEach(new RequestConsumer(this, nowMs));
	}

	/**
	 * Stamps the removal time and stop state on any listenerMap entry and drops it from that map.
	 * If the id is registered as active or paused, the method then stops the providers that fit
	 * the requester code and clears the id from both sets. It prunes high-power and tracking
	 * entries for listed packages and reports removed requests as REMOVE.
	 */
	public final void removeLocationRequest(long nowMs, String packageName, String listenerId, int requester, int procState, boolean locCapability) {
		String reqName = getRequesterName(requester);
		FlpLog.error("RequestManager_FLP", "[" + reqName + "] Location remove " + listenerId + " from " + packageName);
		LocationRequestData requestData = this.requests;
		HashMap<String, ILocationRequestInfo> byListener = requestData.listenerMap;
		ILocationRequestInfo existingInfo = byListener.get(listenerId);
		if (existingInfo != null) {
			existingInfo.setRemovedTime(nowMs);
			RequestStateBuilder stateBuilder = new RequestStateBuilder(nowMs, 5, existingInfo.isForeground());
			stateBuilder.importance = procState;
			stateBuilder.locationCapability = locCapability;
			existingInfo.setStopProcessStatusInfo(stateBuilder.build());
			byListener.remove(listenerId);
		}
		// A null id, or one in neither id set, ends here after the listenerMap step, so passive
		// entries are still stamped.
		boolean invalid = listenerId == null;
		if (!invalid && (!requestData.activeListenerIds.contains(listenerId) && !requestData.pausedListenerIds.contains(listenerId))) {
			invalid = true;
		}
		if (invalid) {
			FlpLog.warn("LocationRequestData_FLP", "Not registered using location provider, " + listenerId);
			return;
		}
		ArrayList<String> list = new ArrayList<>();
		// Bits 8, 4 and 2 stand for gps, network and fused. Only providers holding an active or
		// paused request for this listener are stopped.
		if (requester == 1) {
			// For example, a listener holding gps and fused requests gives mask 8|2 = 10, so the
			// list becomes gps and fused.
			int mask = 0;
			if (requestData.hasRequest(listenerId, "gps")) {
				mask = 0 | 8;
			}
			if (requestData.hasRequest(listenerId, "network")) {
				mask |= 4;
			}
			if (requestData.hasRequest(listenerId, "fused")) {
				mask |= 2;
			}
			if (mask == 0) {
				FlpLog.info("LocationRequestData_FLP", "Location is not requested by " + listenerId);
			} else {
				if ((8 & mask) == 8) {
					list.add("gps");
				}
				if ((mask & 4) == 4) {
					list.add("network");
				}
				if ((mask & 2) == 2) {
					list.add("fused");
				}
			}
		} else if (requester == 4) {
			list.add("measurement");
		} else if (requester == 3) {
			list.add("slocation");
		} else if (requester == 2) {
			list.add("GMS_FUSED");
		}
		// Requester codes outside 1 to 4, or a code 1 listener with no provider request, stop the
		// method here.
		if (list.isEmpty()) {
			return;
		}

		ArrayList<ILocationRequestInfo> removedList = new ArrayList<>();
		// StopRequestsConsumer handles each chosen provider and collects the removed requests into
		// removedList for the report below.
		list.forEach(new StopRequestsConsumer(requestData, removedList, nowMs, listenerId, procState, locCapability));
		// Each id set is changed while synchronized on the set itself, not on requests.lock.
		synchronized (requestData.activeListenerIds) {
			requestData.activeListenerIds.remove(listenerId);
		}
		synchronized (requestData.pausedListenerIds) {
			requestData.pausedListenerIds.remove(listenerId);
		}
		if (LocationPolicy.extendedPrimarySet.contains(packageName)) {
			FlpLog.info("LocationRequestData_FLP", "remove map_navi package : " + packageName + ", listener : " + listenerId);
			// Entries with this listener id are passed to SetUpdater together with the set, but
			// only for packages in extendedPrimarySet; the tracking block below does the same for
			// quaternaryEncodedSet.
			requestData.highPowerRequests.stream().filter(new ListenerIdPredicate(listenerId, 2)).forEach(new SetUpdater(requestData.highPowerRequests, 0));
		}

		if (LocationPolicy.quaternaryEncodedSet.contains(packageName)) {
			FlpLog.info("LocationRequestData_FLP", "remove should tracking package : " + packageName + ", listener : " + listenerId);
			requestData.trackingRequests.stream().filter(new ListenerIdPredicate(listenerId, 0)).forEach(new SetUpdater(requestData.trackingRequests, 0));
		}
		if (!removedList.isEmpty()) {
			super.onLocationRequestUpdated(nowMs, removedList, RequestAction.REMOVE);
		}
	}

	/**
	 * Validates a new request, logs it and skips it if the same provider already holds its
	 * listener id, active or paused. Otherwise it records it in history and registers it.
	 * Non-passive requests made while the screen is off or from background go on to the CountBase
	 * check, which can send one summary to the sink.
	 */
	public final void addLocationRequest(long timeMs, ILocationRequestInfo info) {
		String provider = info.getProvider();
		// Passive requests are accepted even though "passive" need not be a known provider.
		if (!this.requests.knownProviders.contains(provider) && !"passive".equals(provider)) {
			FlpLog.warn("RequestManager_FLP", "Incompatible provider = " + provider);
			return;
		}
		// A missing package name or a negative interval rejects the request before anything is
		// stored.
		if (info.getPackageName() == null || info.getInterval() < 0) {
			FlpLog.warn("RequestManager_FLP", "Invalid object, " + info);
			return;
		}
		int requester = info.getRequester();
		String reqName = getRequesterName(requester);
		String status = info.isForeground() ? "foreground" : "background";
		String packageName = info.getPackageName();
		String listenerId = info.getListenerId();
		boolean isGps = requester == 1;
		// Only affects the log text; for example requester 2 with interval 1000 and max wait 5000
		// counts as batching.
		boolean isBatching = requester == 2 && info.getMaxWaitTime() > info.getInterval();
		boolean appendWorkSource = (requester == 4 || requester == 1) && info.getWorkSource() != null && "com.google.android.gms.persistent".equals(packageName);
		if (appendWorkSource) {
			// Only the local name used in the log gets the work source appended; the request keeps
			// its own package name.
			packageName = packageName + info.getWorkSource();
		}
		FlpLog.error("RequestManager_FLP", "[" + reqName + "] Location " + (isBatching ? "batching request " : "request ") + (!info.isAllowed() ? "(NOT STARTED) " : "") + listenerId + "(" + info.getCallbackType() + ") " + (isGps ? info.getProvider() : LocationPolicy.priorityName(info.getQuality())) + ("passive".equals(info.getProvider()) ? "" : " interval=" + info.getInterval() + "ms") + (info.isFullTracking() ? "full-tracking" : "") + (isGps ? " (min=" + info.getMinUpdateInterval() + "ms)" : "") + " from " + packageName + " (" + info.getUid() + "_" + LocationHelper.describePermission(info.getPermission()) + "_" + LocationHelper.describeImportance(info.getProcState()) + "_" + info.hasLocationCapability() + "_" + status + ")");
		LocationRequestData data = this.requests;
		String requestProvider = info.getProvider();
		String requestListenerId = info.getListenerId();
		HashMap logData = null;
		ILocationRequestInfo existingRequest = null;
		List activeList = (List) data.activeRequests.get(requestProvider);
		if (activeList != null) {
			Iterator iterator = activeList.iterator();
			while (iterator.hasNext()) {
				ILocationRequestInfo candidate = (ILocationRequestInfo) iterator.next();
				if (candidate.getListenerId().equals(requestListenerId)) {
					existingRequest = candidate;
					break;
				}
			}
		}
		if (existingRequest == null) {
			List pausedList = (List) data.pausedRequests.get(requestProvider);
			if (pausedList != null) {
				Iterator iterator = pausedList.iterator();
				while (iterator.hasNext()) {
					ILocationRequestInfo candidate = (ILocationRequestInfo) iterator.next();
					if (candidate.getListenerId().equals(requestListenerId)) {
						existingRequest = candidate;
						break;
					}
				}
			}
		}
		// A request with a known listener id is not added again; a new interval only replaces the
		// stored one, and nothing is reported.
		if (existingRequest != null) {
			long newInterval = info.getInterval();
			long oldInterval = existingRequest.getInterval();
			if (oldInterval != newInterval) {
				FlpLog.info("RequestManager_FLP", "Update the interval from " + oldInterval + " to " + newInterval);
				existingRequest.setInterval(newInterval);
				return;
			}
			return;
		}
		if (!info.isAllowed()) {
			// A request that starts not allowed gets state code 4 at its request time, the same
			// code pauseOrResumeRequest records for a pause.
			RequestStateBuilder stateBuilder = new RequestStateBuilder(info.getRequestTime(), 4, info.isForeground());
			stateBuilder.importance = info.getProcState();
			stateBuilder.locationCapability = info.hasLocationCapability();
			info.addRequestDataState(stateBuilder.build());
		}
		// History gets every accepted new request, including passive ones and requests that are
		// not monitored.
		this.requests.requestHistory.add(info);
		if (info.isPassive()) {
			// Passive requests are tracked only by listener id here, which lets
			// removeLocationRequest stamp them later.
			requests.listenerMap.put(info.getListenerId(), info);
		}
		if (!LocationHelper.enabled || info.isPassive()) {
			FlpLog.debug("No need to monitor");
			return;
		}
		// The REQUEST report is sent only when addRequest reports that it stored the request.
		if (this.requests.addRequest(info)) {
			FlpLog.debug("Success to add to requestProviderList[" + info.getProvider() + "]");
			super.onLocationRequestUpdated(timeMs, Collections.singletonList(info), RequestAction.REQUEST);
		}
		if (!info.isAllowed()) {
			FlpLog.warn("RequestManager_FLP", "New request but not allowed by AppOpsManager, so stop monitoring");
			return;
		}
		LocationStatsCollector detector = this.countBaseTracker;
		// CountBase only looks at requests made while the screen is off or from background, and
		// skips system packages.
		if (!StatusSingleton.INSTANCE.screenOn || !info.isForeground()) {
			if (!info.isAllowed()) {
				FlpLog.debug("Blocked by AppOpsManager");
			} else if (LocationHelper.isSystemPackage(info.getPackageName())) {
				FlpLog.debug("No need to check system service, " + info.getPackageName());
			} else {
				// Reports a package once it made 5 requests at least 3 s apart within an hour
				synchronized (detector.store) {
					// Buffers are kept per package and provider, for example one key for a
					// package's gps requests and another for its network requests.
					String key = info.getPackageName() + "_" + info.getProvider();
					LinkedList<ILocationRequestInfo> buffer = (LinkedList) ((ConcurrentHashMap) detector.current).get(key);
					if (buffer == null) {
						LinkedList<ILocationRequestInfo> buffer2 = new LinkedList<>();
						buffer2.add(info);
						((ConcurrentHashMap) detector.current).putIfAbsent(key, buffer2);
					} else if (buffer.isEmpty()) {
						buffer.add(info);
					} else {
						long requestTime = info.getRequestTime();
						// A request less than 3000 ms after the last buffered one is ignored, so
						// bursts count once.
						if (requestTime - buffer.getLast().getRequestTime() >= 3000) {
							buffer.addLast(info);
							// Entries more than an hour older than the new request are dropped
							// from the front, but at least one is always kept.
							if (buffer.size() > 1 && requestTime - buffer.getFirst().getRequestTime() > 3600000) {
								while (buffer.size() > 1 && requestTime - buffer.getFirst().getRequestTime() > 3600000) {
									buffer.removeFirst();
								}
							}
							// For example, requests at 0, 3000, 6000, 9000 and 12000 ms fill the
							// buffer to 5. A summary is built and the key removed, so counting
							// starts again.
							if (buffer.size() == 5) {
								logData = LocationStatsCollector.buildRequestSummary(buffer);
								((ConcurrentHashMap) detector.current).remove(key);
							}
						}
					}
				}
			}
		} else {
			FlpLog.debug("Requested in foreground status / LCD ON");
		}
		// The summary is logged only when one was built and a sink exists.
		if (logData != null && this.countBaseListener != null) {
			FlpLog.warn("RequestManager_FLP", info.getPackageName() + " with " + info.getProvider() + " is detected by CountBase Logic");
			BigdataLogger logger = (BigdataLogger) this.countBaseListener;
			logger.recordLog(timeMs, LocationFeature.NSMC, logData, null);
		}
	}

	/**
	 * Moves one request between its provider's paused and active lists, and its id between the
	 * paused and active sets. It then records state 3 for a resume or 4 for a pause, with reason,
	 * importance and capability. It does not report the change itself.
	 */
	public final void pauseOrResumeRequest(long nowMs, ILocationRequestInfo request, boolean allowed, LocationConstants.PAUSED_BY pausedBy, int procState, boolean locCapability, int permission) {
		String reqName = getRequesterName(request.getRequester());
		FlpLog.error("RequestManager_FLP", "[" + reqName + "] " + (allowed ? "Resumed " : "Paused by " + pausedBy) + " " + request.getListenerId() + "(" + request.getCallbackType() + ") " + request.getProvider() + " interval=" + request.getInterval() + " from " + request.getPackageName() + " (" + request.getUid() + "_" + LocationHelper.describePermission(permission) + "_" + LocationHelper.describeImportance(procState) + "_" + locCapability + ")");
		LocationRequestData requestData = this.requests;
		String provider = request.getProvider();
		String listenerId = request.getListenerId();
		request.setAllowed(allowed);
		List<ILocationRequestInfo> pausedList = (List) requestData.pausedRequests.get(provider);
		List<ILocationRequestInfo> activeList = (List) requestData.activeRequests.get(provider);
		List<ILocationRequestInfo> sourceList = allowed ? pausedList : activeList;
		List<ILocationRequestInfo> targetList = allowed ? activeList : pausedList;
		// Throws NullPointerException if the provider has no list of either kind.
		Objects.requireNonNull(sourceList);
		sourceList.remove(request);
		Objects.requireNonNull(targetList);
		targetList.add(request);
		Set<String> sourceListenerIds = allowed ? requestData.pausedListenerIds : requestData.activeListenerIds;
		Set<String> targetListenerIds = allowed ? requestData.activeListenerIds : requestData.pausedListenerIds;
		sourceListenerIds.remove(listenerId);
		targetListenerIds.add(listenerId);
		int addType = allowed ? 3 : 4;
		RequestStateBuilder stateBuilder = new RequestStateBuilder(nowMs, addType, request.isForeground());
		stateBuilder.importance = procState;
		stateBuilder.locationCapability = locCapability;
		stateBuilder.pausedBy = pausedBy;
		// The recorded permission comes from the request; the permission argument is only logged.
		stateBuilder.permission = request.getPermission();
		request.addRequestDataState(stateBuilder.build());
	}

}
