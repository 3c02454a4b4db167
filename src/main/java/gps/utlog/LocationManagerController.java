/*
 * Wraps a remote INSLocationCallback held in the public callback field, which must be set from
 * outside before any service call has an effect. Each service method reads that field, does
 * nothing when it is null, and on RemoteException (and for most, NoSuchMethodError) logs and
 * returns a fallback instead of throwing. The three constructors give the same three fields
 * unrelated roles: service callback with context and user status, counter states, or the NMEA,
 * position and extra loggers. sendSuplDebugLog reads PositionLogger state, builds an engine-off
 * line and posts it to that logger, whose handleMessage adds request details and writes it.
 */
package gps.utlog;

import app.log.CodeNames;
import app.brimevia.model.DeviceStatus;
import app.brimevia.model.StatusSingleton;
import app.brimevia.model.TimeFormat;
import R.CounterState;
import app.supl.SuplEventKind;
import session.GpsSession;

import android.content.Context;
import android.location.INSLocationCallback;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.session.FlpLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class LocationManagerController {
    // What these hold depends on the constructor: the service callback, context and user status,
    // the three loggers, or counter states.
    public Object callback;
    public final Object context;
    public final Object userInfo;

    public LocationManagerController(Context context) {
        this.userInfo = StatusSingleton.INSTANCE;
        this.context = context;
    }

    /**
     * True only when a callback is set and reports the provider enabled for the userId in
     * userInfo; userInfo must be a DeviceStatus, as the Context constructor sets it, or the cast
     * throws ClassCastException.
     */
    public boolean isProviderEnabledForUser(String providerName) {
        boolean enabled = false;
        try {
            INSLocationCallback callback = (INSLocationCallback) this.callback;
            if (callback != null && callback.isProviderEnabled(providerName, ((DeviceStatus) this.userInfo).userId)) {
                enabled = true;
            }
            return enabled;
        } catch (RemoteException e) {
            // Only RemoteException is caught here, unlike the methods further down, so a
            // NoSuchMethodError would propagate.
            FlpLog.error("LocationManagerController_FLP", "Failed isProviderEnabledForUser " + e);
            return false;
        }
    }

    /**
     * Same rules as isProviderEnabledForUser, but checks whether location as a whole is on for
     * that user.
     */
    public boolean isLocationEnabledForUser() {
        boolean isEnable = false;
        try {
            INSLocationCallback callback = (INSLocationCallback) this.callback;
            if (callback != null && callback.isLocationEnabled(((DeviceStatus) this.userInfo).userId)) {
                isEnable = true;
            }
            return isEnable;
        } catch (RemoteException e) {
            FlpLog.error("LocationManagerController_FLP", "Failed isLocationEnabledForUser " + e);
            return false;
        }
    }

    /**
     * Returns null both when no callback is set and when the call fails, so callers must treat
     * null as "unknown". NoSuchMethodError is caught in case the method is absent at run time.
     */
    public Bundle getUidState(int uid, int pid) {
        try {
            INSLocationCallback callback = (INSLocationCallback) this.callback;
            if (callback != null) {
                return callback.getUidState(uid, pid);
            }
            return null;
        } catch (RemoteException | NoSuchMethodError e) {
            FlpLog.error("LocationManagerController_FLP", "Failed to get uid state, " + e);
            return null;
        }
    }

    /**
     * False covers three cases: no callback, the service answering false, or a failed call, and
     * the caller cannot tell them apart.
     */
    public boolean setDeviceActivityFeature(boolean feature) {
        try {
            INSLocationCallback callback = (INSLocationCallback) this.callback;
            if (callback != null) {
                return callback.setFeatureDeviceActivity(feature);
            }
            return false;
        } catch (RemoteException | NoSuchMethodError e) {
            FlpLog.error("LocationManagerController_FLP", "Failed to setFeatureDeviceActivity, " + e);
            return false;
        }
    }

    /**
     * The arguments are passed through unchanged. Failures are only logged, so the caller gets no
     * sign that registration did not happen.
     */
    public void registerActivityDetector(int changeId, int min, boolean temporary) {
        try {
            INSLocationCallback callback = (INSLocationCallback) this.callback;
            if (callback != null) {
                callback.registerDeviceActivityDetector(changeId, min, temporary);
            }
        } catch (RemoteException | NoSuchMethodError e) {
            FlpLog.error("LocationManagerController_FLP", "Failed to registerDeviceActivity, " + e);
        }
    }

    /**
     * Fire-and-forget: nothing happens without a callback, and errors are only logged.
     */
    public void requestActivityDetectorUpdate() {
        try {
            INSLocationCallback callback = (INSLocationCallback) this.callback;
            if (callback != null) {
                callback.requestToUpdateDeviceActivityDetector();
            }
        } catch (RemoteException | NoSuchMethodError e) {
            FlpLog.error("LocationManagerController_FLP", "Failed to updateDeviceActivity, " + e);
        }
    }

    /**
     * Fire-and-forget, like registerActivityDetector; errors are only logged.
     */
    public void unregisterActivityDetector() {
        try {
            INSLocationCallback callback = (INSLocationCallback) this.callback;
            if (callback != null) {
                callback.unregisterDeviceActivityDetector();
            }
        } catch (RemoteException | NoSuchMethodError e) {
            FlpLog.error("LocationManagerController_FLP", "Failed to unregisterDeviceActivity, " + e);
        }
    }

    /**
     * Fills every field with a CounterState, so such an instance serves only as a holder of
     * counters. The service methods need callback to be an INSLocationCallback.
     */
    public LocationManagerController() {
        this.userInfo = new CounterState();
        this.context = new CounterState();
        this.callback = new CounterState();
    }

    /**
     * Each of the three loggers gets the passed-in controller, and writeLog uses that controller's
     * callback. The log types are NMEA 1, position 2 and extra 3.
     */
    public LocationManagerController(LocationManagerController locationManagerController) {
        FlpLog.debug("constructor");
        NmeaLogger logger = new NmeaLogger(1, locationManagerController);
        // Starting the index at 1 makes the first NMEA file name end in _nmea_1.txt.
        logger.fileIndex = 1;
        this.userInfo = logger;
        this.context = new PositionLogger(locationManagerController);
        this.callback = new ExtraLogger(3, locationManagerController);
    }

    /**
     * context must be the PositionLogger built by the logger constructor. Nothing is sent unless a
     * location has been recorded since the last call.
     */
    public void sendSuplDebugLog(GpsSession gpsSession, long timeoutMillis) {
        long toa;
        PositionLogger positionLogger = (PositionLogger) this.context;
        if (positionLogger.lastLocation != null) {
            StringBuilder sb = new StringBuilder();
            long elapsedMs = SystemClock.elapsedRealtime();
            // toa is the session interval when there is no history. Otherwise it is the value
            // stored under the largest key. For example, history {1000→5, 3000→10} gives 10, and a
            // null value there gives -1.
            if (gpsSession.intervalHistory == null) {
                toa = gpsSession.gpsInterval;
            } else {
                // Collections.max throws NoSuchElementException on an empty map, so a non-null
                // intervalHistory must hold at least one entry.
                long maxKey = (Long) Collections.max((Set<Long>) gpsSession.intervalHistory.keySet());
                Integer numTypeActivity  = (Integer) gpsSession.intervalHistory.get(maxKey);
                toa = numTypeActivity != null ? numTypeActivity : -1;
            }
            // The line begins with a timestamp and the ENGINE_OFF tag. Then come the sequence
            // number (post-incremented, so each line gets the next one), latitude, longitude, last
            // fix time and toa, each followed by a comma.
            CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", elapsedMs, sb, ",ENGINE_OFF,");
            String str = sb.append(positionLogger.sequence++).append(',').append(positionLogger.lastLocation.getLatitude()).append(',').append(positionLogger.lastLocation.getLongitude()).append(',').append(TimeFormat.format(positionLogger.lastFixTime, "MM-dd.HH:mm:ss.SSS")).append(',').append(toa).append(',').toString();
            StringBuilder sb7 = new StringBuilder();
            // Only SuplEventKind values are listed, as event(time)|. Other entries in events are
            // skipped.
            for (Map.Entry<Long, Object> suplLog : (Set<Map.Entry<Long, Object>>) gpsSession.events.entrySet()) {
                if (suplLog.getValue() instanceof SuplEventKind) {
                    sb7.append(suplLog.getValue()).append('(').append(TimeFormat.format( suplLog.getKey(), "MM-dd.HH:mm:ss.SSS")).append(")|");
                }
            }
            // "None" keeps the SUPL field from being empty when no SUPL event was recorded.
            if (sb7.length() == 0) {
                sb7.append("None");
            }
            String str2 = str + "SUPL," + ((Object) sb7);
            Message message = Message.obtain();
            // what 2 selects the engine-off branch of PositionLogger.handleMessage. timeoutMillis
            // becomes the event time used there to pick request records.
            message.what = 2;
            message.obj = new TimedMessage(timeoutMillis, str2);
            positionLogger.sendMessageDelayed(message, 1000L);
            // Clearing lastLocation makes a second call before the next fix do nothing.
            positionLogger.pending = false;
            positionLogger.lastLocation = null;
        }
    }

    /**
     * The set is copied into an ArrayList because the remote method takes a list. Iterating a
     * CopyOnWriteArraySet works on a snapshot, so concurrent changes cannot break the copy.
     */
    public void syncThrottlingAllowlist(CopyOnWriteArraySet<String> whitelist) {
        FlpLog.debug("Try to send throttlingAllowlist, size=" + whitelist.size());
        try {
            if ((INSLocationCallback) this.callback != null) {
                ArrayList<String> arrayList = new ArrayList<>(whitelist);
                ((INSLocationCallback) this.callback).updateBackgroundThrottlingAllowlist(arrayList);
                FlpLog.info("LocationManagerController_FLP", "Success to set throttling Allowlist data to LocationManagerService, " + arrayList);
            } else {
                FlpLog.error("LocationManagerController_FLP", "Failed to set throttling Allowlist data to LocationManagerService");
            }
        } catch (RemoteException | NoSuchMethodError e) {
            FlpLog.error("LocationManagerController_FLP", "Failed to sync throttling Allowlist with locationManagerService, " + e);
        }
    }
}
