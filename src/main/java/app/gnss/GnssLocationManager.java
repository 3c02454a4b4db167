/*
 * Receives location-service callbacks through an INSLocationManager binder stub and hands most of
 * them to one Handler on the given looper, so GnssEventTask, GnssStatusTask and
 * StateUpdateRunnable work runs in posting order on that thread. Null payloads are dropped before
 * posting. getGPSUsingApps and setCallback run on the calling thread instead. The first reports
 * which foreground apps use high-power location, and the second spreads a framework callback into
 * the monitor service's handler.
 */
package app.gnss;

import app.control.LocationRequestData;
import app.control.RequestDataHolder;
import app.location.GnssDumpBuilder;
import app.location.ManagerRegistry;
import app.location.SettingEventHandler;
import locationhelper.LocationHelper;

import android.content.Context;
import android.location.GnssStatus;
import android.location.INSLocationCallback;
import android.location.INSLocationManager;
import android.location.Location;
import android.location.LocationConstants.STATE_TYPE;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.session.FlpLog;
import android.util.ArraySet;

import com.android.server.location.nsflp.ILocationRequestInfo;
import com.sec.location.nsflp2.nsmonitor.NSMonitorService;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public final class GnssLocationManager extends INSLocationManager.Stub {
    public final Context context;
    public final GnssCallbackHost callback;
    public final SettingEventHandler messageHandler;
    /**
     * Its context is what the posted tasks use to look up managers in ManagerRegistry.provider.
     */
    public final GnssDumpBuilder dumpBuilder;
    public final ManagerRegistry locationTracker;
    public final Handler handler;
    /**
     * Last uid list returned by getGPSUsingApps; it starts null and is replaced only when a
     * different list is returned.
     */
    public List lastFreezeUids;

    public GnssLocationManager(Context mAppContext, Looper looper, GnssCallbackHost mCallback) {
        LocationHelper.checkNonNullParameter(mAppContext, "mAppContext");
        LocationHelper.checkNonNullParameter(looper, "looper");
        LocationHelper.checkNonNullParameter(mCallback, "mCallback");
        this.context = mAppContext;
        this.callback = mCallback;
        this.messageHandler = new SettingEventHandler(mAppContext, looper);
        this.dumpBuilder = new GnssDumpBuilder(mAppContext, 0);
        this.locationTracker = new ManagerRegistry(mAppContext);
        this.handler = new Handler(looper);
    }

    @Override
    public final List getGPSUsingApps() {
        LocationRequestData _locationRequestData = RequestDataHolder.instance;

        // ArraySet drops duplicate uids when one app holds several qualifying requests.
        ArraySet result = new ArraySet();

        Iterator iterator = ((List<ILocationRequestInfo>) _locationRequestData.getAllActiveRequests()).iterator();
        while (iterator.hasNext()) {
            ILocationRequestInfo nextElement = (ILocationRequestInfo) iterator.next();


            // Only high-power requests from non-system apps with a uid other than 0 are
            // considered; of those, only foreground ones are added, and background ones are just
            // logged.
            if (nextElement.isHighPowerRequest() && !nextElement.isSystemApp() && nextElement.getUid() != 0) {
                FlpLog.debug("Package=" + nextElement.getPackageName() + " / uid=" + nextElement.getUid() + " / pid=" + nextElement.getPid() + " / provider=" + nextElement.getProvider() + " / quality=" + nextElement.getQuality() + " / foreground=" + nextElement.isForeground());
                if (nextElement.isForeground()) {


                    int uid = nextElement.getUid();

                    FlpLog.warn("NSLocationManager_FLP", "add uid " + uid + " to freeze Allowlist by using " + nextElement.getProvider() + " in foreground");
                    result.add(uid);
                }
            }
        }
        Object collected = result.stream().collect(Collectors.toList());
        LocationHelper.requireNonNullMessage(collected, "collect(...)");
        List list = (List) collected;

        // Returns null when the list equals the previous result, so the caller gets a list only on
        // a change; an empty list after a non-empty one is still returned, which reports that no
        // app qualifies now.
        if (LocationHelper.equalsNullable(list, this.lastFreezeUids)) {
            FlpLog.info("NSLocationManager_FLP", "getGPSUsingApps, No change");
            return null;
        } else {
            FlpLog.info("NSLocationManager_FLP", "getGPSUsingApps, NO_FREEZE=" + list);
            this.lastFreezeUids = list;
            return list;
        }
    }

    @Override
    public final void onGnssEngineStatusUpdated(boolean enabled) {
        // Runs as GnssStatusTask kind 0, which passes the flag on to GnssEngineManager.
        this.handler.post(new GnssStatusTask(this, enabled, 0));
    }

    @Override
    public final void onGnssEventUpdated(String value1) {
        if (value1 != null) {
            // Kind 2 reaches the default branch of GnssEventTask, which parses the string.
            this.handler.post(new GnssEventTask(this, value1, 2));
        }
    }

    @Override
    public final void onMessageUpdated(Message value1) {
        if (value1 != null) {
            // Messages skip the task handler and go to SettingEventHandler unchanged, on the same
            // looper.
            this.messageHandler.sendMessage(value1);
        }
    }

    @Override
    public final void onPassiveLocationReported(Location value1) {
        if (value1 != null) {
            // Kind 1 forwards the location to FrameworkManager when the task runs.
            this.handler.post(new GnssEventTask(this, value1, 1));
        }
    }

    @Override
    public final void onSatelliteStatusUpdated(GnssStatus value1) {
        if (value1 != null) {
            // Kind 0 computes the satellite statistics on the handler thread rather than on the
            // binder thread.
            this.handler.post(new GnssEventTask(this, value1, 0));
        }
    }

    @Override
    public final void onStateUpdated(STATE_TYPE stateType, Bundle bundle) {
        LocationHelper.checkNonNullParameter(stateType, "stateType");
        this.handler.post(new StateUpdateRunnable(stateType, this, bundle, 0));
    }

    @Override
    public final void setCallback(INSLocationCallback value1) {
        // The host passed to the constructor must be an NSMonitorService, or this cast throws
        // ClassCastException.
        NSMonitorService monitorService = (NSMonitorService) this.callback;


        // If the service has no handler yet, the callback is dropped without a log; otherwise the
        // same callback object is stored in three places so each part holds its own reference.
        if (monitorService.handler != null) {

            FlpLog.info("NSMonitorService_FLP", "Set Callback to communicate with framework");
            LocationHandler locationHandler = monitorService.handler;
            locationHandler.dailyLogStore.locationCallback = value1;
            locationHandler.serviceRegistry.target = value1;
            locationHandler.statsHolder.callback = value1;
        }
    }
}
