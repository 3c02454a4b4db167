/*
 * Routes GNSS engine events to a replaceable stop controller. Engine on/off, fixes, request
 * changes, screen and battery events all go to currentEngine, which starts as a no-op controller;
 * switchAlgorithm may replace it while its stop type is 1, and terminate restores the default.
 * Three handler messages act as timers: 1 reports a lost fix after missed intervals, 2 records a
 * no-satellite point five seconds after the engine turns on, and 3 drops the activity detector if
 * no algorithm was chosen in time. Raw sentences go to a sink chosen lazily from the chip vendor,
 * and positions and engine state also feed the optional loggers. Timed records in satelliteLog are
 * kept for three hours and rendered as chained deltas by dumpSatelliteLog.
 */
package com.sec.location.nsflp2.manager;

import android.content.Context;
import android.location.INSLocationCallback;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;

import gnss.callback.GnssCallback;
import gnss.callback.SentenceListener;

import app.collections.BoundedDeque;

import com.android.server.location.nsflp.ILocationRequestInfo;
import com.sec.location.nsflp2.R;

import app.control.LocationRequestData;
import app.control.LsiMessageHandler;
import app.control.LocationStatsCollector;
import app.control.RequestDataHolder;

import app.filter.LongExtractor;

import location.flp.LinePrinter;

import gnss.motion.history.MotionRecord;
import gnss.motion.history.RecentWindow;
import gnss.motion.history.SessionHolder;

import locationhelper.LocationHelper;

import app.log.CodeNames;

import app.brimevia.model.DeviceStatus;
import app.brimevia.model.LocationPolicy;
import app.brimevia.model.StateMapper;
import app.brimevia.model.StatusSingleton;
import app.brimevia.model.TimeFormat;

import gnss.motion.ManagerInterface;
import gnss.motion.MotionStopController;
import gnss.motion.NewStopController;
import gnss.motion.NoopStopController;
import gnss.motion.StopController;

import nmea.NmeaEventListener;
import nmea.NmeaListener;

import session.GpsSession;

import app.state.EventCategory;
import app.state.SessionState;

import stats.SatelliteInfo;

import gps.utlog.LocationManagerController;
import gps.utlog.NmeaLogger;
import gps.utlog.PositionLogger;
import gps.utlog.SilentLogController;
import gps.utlog.TimedMessage;
import gps.utlog.UtLogger;

import R.CounterState;
import R.QualityStatus;
import R.SampleTracker;
import R.SensorReading;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class GnssEngineManager extends ManagerBase implements SentenceListener, NmeaEventListener, ManagerInterface {
    public final LocationManager locationManager;
    /**
     * Created lazily by onReceivedSentence from the chip vendor index. It stays null for indexes
     * other than 1 and 3, so the choice is retried on every sentence.
     */
    public volatile GnssCallback engineSink;
    public final LsiMessageHandler satelliteTracker;
    public final NmeaListener nmeaListener;
    public final LocationManagerController locationController;
    /**
     * Receives every engine, fix, screen, battery and request event forwarded here.
     * switchAlgorithm replaces it and terminate resets it to defaultEngine.
     */
    public StopController currentEngine;
    public final NoopStopController defaultEngine;
    /**
     * When set, its context is used as a PositionLogger and its userInfo as an NmeaLogger. Null
     * skips both kinds of logging in this class.
     */
    public LocationManagerController loggerHolder;
    /**
     * Guards engineEnabled and all the work done on an engine state change in updateEngineEnabled.
     */
    public final Object stateLock = new Object();
    public final DeviceStatus config = StatusSingleton.INSTANCE;
    public boolean engineEnabled = false;
    /**
     * Interval last reported by onGlpIntervalChanged. The initial MAX_VALUE is above 4000, so no
     * lost-fix timer is armed until a real interval arrives.
     */
    public int glpInterval = Integer.MAX_VALUE;
    /**
     * Cleared when the engine turns on or a lost-fix message fires, so the next fix reports
     * onGnssFixChanged(true) again.
     */
    public boolean hasFirstFix = false;
    public long issueTrackerOnTime;
    /**
     * Sensor stop/resume states appended by updateGpsStopBySensor, bounded at 86400 entries.
     */
    public final BoundedDeque monitorHistory = new BoundedDeque(86400);
    /**
     * Lowest requested gps interval in ms, raised to at least 1000, or -1 when there are no gps
     * requests. It is handed to the controller on every engine state change.
     */
    public long minInterval = -1L;
    /**
     * MotionRecords appended in time order by message 2 and trimmed to three hours by
     * checkExpiredData and dumpSatelliteLog. Its startTime doubles as a running character count
     * used for line wrapping.
     */
    public final RecentWindow satelliteLog = new RecentWindow();
    public long issueTrackerOffTime;
    /**
     * This and the next two detectors are created on first use by the matching updateXo method.
     */
    public SensorReading temperatureDetector;
    public QualityStatus frequencyErrorDetector;
    public LocationManagerController outOfSpecDetector;
    /**
     * Built once by loadFeatureFlags; later calls keep the first map.
     */
    public HashMap featureFlags;
    /**
     * Set by terminate and cleared by initBindComplete. While it is set, switchAlgorithm does
     * nothing.
     */
    public boolean terminated;
    public SilentLogController silentLogController;
    public boolean issueTrackerEnabled;
    public boolean nmeaListenerAdded;

    /**
     * Takes the platform LocationManager from the context, and the sentence listener gets this
     * object as its callback.
     */
    public GnssEngineManager(Context context, LocationManagerController controller, Looper looper) {
        super(context, looper);
        this.locationController = controller;
        this.locationManager = (LocationManager) context.getSystemService("location");
        this.nmeaListener = new NmeaListener(this);
        this.satelliteTracker = new LsiMessageHandler(3);
        // Both fields start as the same no-op controller so that terminate can later return to it.
        NoopStopController noopStopController = new NoopStopController(context, null, this);
        this.defaultEngine = noopStopController;
        this.currentEngine = noopStopController;
    }

    /**
     * Renders the current controller's history, not monitorHistory, through a LinePrinter that
     * counts entries. Returns a fixed line when that history is empty.
     */
    public final String dumpMonitorHistory() {
        BoundedDeque boundedDeque = this.currentEngine.history;
        String lines = "- No monitor history\n";
        if (!boundedDeque.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            AtomicInteger count = new AtomicInteger();
            boundedDeque.forEach(new LinePrinter(sb, count, 7));
            // Adds a closing newline unless the count kept by the printer is a multiple of six;
            // for example 13 adds one and 12 does not.
            if (count.get() % 6 != 0) {
                sb.append("\n");
            }
            lines = sb.toString();
        }
        return lines;
    }

    /**
     * Writes "##", then each record from newest to oldest as the formatted time since the previous
     * (newer) point, a '/', its formatted reason and a ','. The first delta is measured from when:
     * for when=10000 and records at 9000 and 6000, the deltas are 1000 and then 3000.
     */
    public final String dumpSatelliteLog(long when) {
        RecentWindow satelliteLog = this.satelliteLog;
        // Holds the window's monitor for the whole walk, since the walk removes records and
        // updates startTime.
        synchronized (satelliteLog) {
            StringBuilder sb = new StringBuilder();
            // An empty window returns an empty string without the "##" prefix.
            if (satelliteLog.window.isEmpty()) {
                return sb.toString();
            }
            // Entries older than three hours are dropped while dumping
            long windowStart = when - 10800000;
            Iterator descendingIterator = satelliteLog.window.descendingIterator();
            sb.append("##");
            while (descendingIterator.hasNext()) {
                MotionRecord motionEvent = (MotionRecord) descendingIterator.next();
                long timestamp = motionEvent.timestamp;
                if (timestamp >= windowStart) {
                    long elapsed = when - timestamp;
                    // Records stamped later than when are skipped and left in the window.
                    if (elapsed < 0) {
                        continue;
                    } else {
                        String formattedElapsed = TimeFormat.format(elapsed);
                        sb.append(formattedElapsed);
                        sb.append('/');
                        // startTime persists across calls as the character count of the current
                        // line. Once it reaches 2048 a newline is written and it restarts at 0.
                        long currentBytes = satelliteLog.startTime;
                        satelliteLog.startTime = currentBytes + formattedElapsed.length() + 1;
                        if (satelliteLog.startTime >= 2048) {
                            sb.append('\n');
                            satelliteLog.startTime = 0;
                        }
                        // Chains the next delta from this record, so each value is the gap between
                        // neighbouring records.
                        when = motionEvent.timestamp;
                        String formattedReason = TimeFormat.format(motionEvent.reason);
                        sb.append(formattedReason);
                        sb.append(',');
                        satelliteLog.startTime += formattedReason.length() + 1;
                        if (satelliteLog.startTime >= 2048) {
                            sb.append('\n');
                            satelliteLog.startTime = 0;
                        }
                    }
                } else {
                    // Removing during the walk works because ConcurrentLinkedDeque iterators are
                    // weakly consistent.
                    satelliteLog.window.remove(motionEvent);
                }
            }
            return sb.toString();
        }
    }

    public final void onReceivedSentence(long timestamp, String type, String sentence) {
        if (this.engineSink == null) {
            // Vendor index 1 uses a stats collector that accepts only the three listed sentence
            // tags and has this object as its store. Index 3 uses an LsiMessageHandler bound to
            // this, and any other index leaves the sink null.
            int mode = StateMapper.indexOf(this.config.chipVendor);
            GnssCallback callback;
            if (mode != 1) {
                callback = mode != 3 ? null : new LsiMessageHandler(this);
            } else {
                LocationStatsCollector filter = new LocationStatsCollector();
                callback = filter;
                filter.current = new HashSet<>(Arrays.asList(new String[]{"$BDMSG", "$SRMSG", "$CIMSG"}));
                filter.store = this;
            }
            this.engineSink = callback;
        }
        // The sentence is dropped when there is no sink or the sink's matches rejects the type and
        // text.
        if (this.engineSink == null || !this.engineSink.matches(type, sentence)) {
            return;
        }
        // Newlines are stripped and fields are split on ',' and '*', so "$AB,1,2*3F" becomes [$AB,
        // 1, 2, 3F].
        this.engineSink.onUpdate(timestamp, sentence.replaceAll("\n", "").split("[,*]"));
    }

    /**
     * Drops records older than three hours from the oldest end. It stops at the first record
     * inside the window, because records are appended in time order.
     */
    @Override
    public final void checkExpiredData(long timestamp) {
        RecentWindow satelliteLog = this.satelliteLog;
        long windowStart = timestamp - 10800000;
        ConcurrentLinkedDeque linkedDeque = satelliteLog.window;
        Iterator iterator = linkedDeque.iterator();
        while (iterator.hasNext()) {
            MotionRecord motionEvent = (MotionRecord) iterator.next();
            if (motionEvent.timestamp >= windowStart) {
                return;
            }
            linkedDeque.remove(motionEvent);
        }
    }

    /**
     * Builds one CSV line per fix (time, provider, latitude, longitude, altitude, speed, accuracy,
     * bearing) and buffers it in the PositionLogger while that logger is running. A gps fix from a
     * session that is not reset also gets the satellite state ordinal, and while no FIRST_FIX is
     * pending it schedules a FIRST_FIX record one second later.
     */
    public final void logPosition(long timestamp, String provider, Location location) {
        NumberFormat format;
        if (this.loggerHolder == null) {
            return;
        }
        // Only gps fixes look up the session, so other providers never take the session-specific
        // branch.
        GpsSession gpsSession = "gps".equals(provider) ? onGetLastGpsSession() : null;
        PositionLogger loggerInstance = (PositionLogger) this.loggerHolder.context;
        if (loggerInstance.running) {
            StringBuilder sb = new StringBuilder();
            CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", timestamp, sb, ",");
            sb.append(provider).append(",").append(location.getLatitude()).append(",").append(location.getLongitude()).append(",");
            format = TimeFormat.decimalFormat;
            // getSpeed is in m/s; multiplying by 3.6 gives km/h, so 10 m/s logs as 36.
            sb.append(format.format(location.getAltitude())).append(",").append(format.format(3.6f * location.getSpeed())).append(",");
            sb.append(format.format(location.getAccuracy())).append(",").append(format.format(location.getBearing())).append("\n");
            String locationLine = sb.toString();
            if ("gps".equals(provider) && gpsSession != null && !gpsSession.reset) {
                // Inserts the satellite state ordinal just before the line's trailing newline.
                locationLine = locationLine.replace("\n", "," + ((SessionState) gpsSession.getState(EventCategory.SATELLITE)).ordinal() + "\n");
                loggerInstance.lastLocation = location;
                loggerInstance.lastFixTime = timestamp;
                // pending stays true after this, so later fixes do not schedule another FIRST_FIX
                // record from here.
                if (!loggerInstance.pending) {
                    loggerInstance.pending = true;
                    sb = new StringBuilder();
                    long sessionStart = gpsSession.startTime;
                    CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", timestamp, sb, ",FIRST_FIX,");
                    sb.append(loggerInstance.sequence).append(',').append(location.getLatitude()).append(',');
                    sb.append(location.getLongitude()).append(',').append(TimeFormat.format(sessionStart, "MM-dd.HH:mm:ss.SSS")).append(",").append(-1);
                    Message message = Message.obtain();
                    // Message what 1 carries a TimedMessage with the session start and the text,
                    // and the logger's handler delivers it after one second.
                    message.what = 1;
                    message.obj = new TimedMessage(gpsSession.startTime, sb.toString());
                    loggerInstance.sendMessageDelayed(message, 1000L);
                }
            }
            loggerInstance.logSize += locationLine.length();
            CopyOnWriteArrayList lines = loggerInstance.pendingLines;
            lines.add(locationLine);
            // Flushes once more than ten lines are buffered, that is, on the eleventh line.
            if (lines.size() > 10) {
                android.support.v4.media.session.FlpLog.info("PositionLogger_FLP", "Append pos data for file");
                loggerInstance.flushHistory();
            }
            // Roll over to a new position file once the size limit is passed
            if (loggerInstance.logSize > 102400) {
                // Buffered lines are written to the old file before a new file name is built from
                // the current time.
                if (lines.size() > 0) {
                    loggerInstance.flushHistory();
                }
                loggerInstance.fileName = "/data/log/gps/issuetracker/".concat(UtLogger.formatTimestampName());
                loggerInstance.createLogFile(loggerInstance.fileName + "_pos.txt");
            }
        }
    }

    /**
     * Replaces the current controller with one chosen by the "type" param. It does nothing after
     * terminate or when the current controller's stop type is not 1. The activity detector is
     * unregistered first on every call that is not terminated, even when the type is unsupported.
     */
    public final void switchAlgorithm(Bundle params) {
        if (this.terminated) {
            return;
        }
        LocationManagerController locationManagerController = this.locationController;
        locationManagerController.unregisterActivityDetector();
        if (this.currentEngine.getStopType() != 1) {
            android.support.v4.media.session.FlpLog.warn("GnssEngineManager_FLP", "already set algorithm type");
            return;
        }
        int type = params.getInt("type");
        android.support.v4.media.session.FlpLog.info("GnssEngineManager_FLP", "support algorithm type : " + type);
        if (type == 2 || type == 1) {
            // Cancels the pending message 3, which would otherwise unregister the detector a
            // second time.
            removeMessages(3);
            StopController currentEngine = this.currentEngine;
            DeviceStatus config = StatusSingleton.INSTANCE;
            // Copies the current screen state onto the outgoing controller before the new
            // controller's constructor receives it.
            currentEngine.screenOn = config.screenOn;
            // Type 2 selects NewStopController and type 1 MotionStopController; any other type
            // leaves the controller unchanged.
            this.currentEngine = type == 2 ? new NewStopController(this.mAppContext, currentEngine, locationManagerController, this) : type == 1 ? new MotionStopController(this.mAppContext, currentEngine, locationManagerController, this) : new NoopStopController(this.mAppContext, null, this);
        }
    }

    /**
     * The QC handler runs on every call when qcChipset is set, even repeated ones. Everything
     * else runs only when the state actually changes.
     */
    public final void updateEngineEnabled(long timestamp, boolean enabled, boolean fromNavigation) {
        synchronized (this.stateLock) {
            if (LocationHelper.qcChipset) {
                onHandleQcEngineEnabled(timestamp, enabled, fromNavigation);
            }
            if (this.engineEnabled != enabled) {
                this.engineEnabled = enabled;
                android.support.v4.media.session.FlpLog.info("GnssEngineManager_FLP", "updateEngineEnabled, " + enabled + " / isFromAp=" + fromNavigation);
                if (enabled) {
                    // A new on-period starts with a reset tracker and no fix, so the first fix is
                    // announced again.
                    this.satelliteTracker.reset();
                    this.hasFirstFix = false;
                    android.support.v4.media.session.FlpLog.info("GnssEngineManager_FLP", "updateEngineEnabled, register stationary");
                    // Message 2 records a no-satellite point in satelliteLog five seconds later,
                    // unless the engine turns off first.
                    sendEmptyMessageDelayed(2, 5000L);
                } else {
                    // Turning off cancels the lost-fix (1) and no-satellite (2) timers.
                    removeMessages(1);
                    removeMessages(2);
                }
                // minInterval is the value from the latest request update, or -1.
                this.currentEngine.onEngineStateChanged(enabled, timestamp, this.minInterval);
                LocationManagerController locationManagerController = this.loggerHolder;
                if (locationManagerController != null) {
                    NmeaLogger loggerInstance = (NmeaLogger) locationManagerController.userInfo;
                    loggerInstance.active = enabled;
                    // The NmeaLogger sees both its own running flag and the new engine state.
                    loggerInstance.onIssueTrackerOrEngineChanged(loggerInstance.running, enabled);
                    if (!enabled) {
                        // On power-off, the SUPL debug log for the last GPS session is sent.
                        this.loggerHolder.sendSuplDebugLog(onGetLastGpsSession(), timestamp);
                    }
                }
                SilentLogController mapListener = this.silentLogController;
                if (mapListener != null) {
                    android.support.v4.media.session.FlpLog.debug("onChangedEngineStatus, enabled : " + enabled);
                    mapListener.engineOn = enabled;
                    mapListener.reevaluate();
                }
                super.onEngineStatusChanged(timestamp, enabled);
                return;
            }
            // A repeated state only logs; neither the controller nor the base class is notified.
            android.support.v4.media.session.FlpLog.debug("already enabled=" + enabled);
        }
    }

    /**
     * Records each sensor stop or resume in monitorHistory, passes it to onStoppedByMotion and
     * then to the platform callback's setMotionPowerSaveMode. When resuming (stopped false),
     * args[0] is required and maps through table 10 to the reason that is logged.
     */
    public final void updateGpsStopBySensor(boolean stopped, Integer... args) {
        Bundle config = new Bundle();
        config.putBoolean("mode", stopped);
        android.support.v4.media.session.FlpLog.info("GnssEngineManager_FLP", "updateGpsStopBySensor, enabled : " + stopped);
        BoundedDeque boundedDeque = this.monitorHistory;
        if (!stopped) {
            int reason = (StateMapper.getTable(10)[args[0].intValue()]);
            TimestampedState lastState = (TimestampedState) boundedDeque.peekLast();
            // Warns only when the previous entry is less than a second old, e.g. a resume 400 ms
            // after a stop.
            if (lastState != null && SystemClock.elapsedRealtime() - lastState.time < 1000) {
                android.support.v4.media.session.FlpLog.warn("GnssEngineManager_FLP", "updateGpsStopBySensor, disable cause=".concat(CodeNames.eventName(reason)));
            }
        }
        TimestampedState state = new TimestampedState();
        state.time = SystemClock.elapsedRealtime();
        state.stopped = stopped;
        boundedDeque.add(state);
        onStoppedByMotion(stopped);
        LocationManagerController locationController = this.locationController;
        try {
            INSLocationCallback nsCallback = (INSLocationCallback) locationController.callback;
            if (nsCallback != null) {
                nsCallback.setMotionPowerSaveMode(stopped);
            }
        } catch (RemoteException | NoSuchMethodError e) {
            android.support.v4.media.session.FlpLog.error("LocationManagerController_FLP", "Failed to setMotionPowerSaveMode, " + e);
        }
    }

    public final void updateJammerMessage(long timestamp, String jammerData) {
        super.onUpdateJammerMessage(timestamp, jammerData);
    }

    /**
     * Runs this manager's three timers, and each case uses the elapsed realtime taken when the
     * message arrives.
     */
    @Override
    public final void handleMessage(Message message) {
        long now = SystemClock.elapsedRealtime();
        switch (message.what) {
            case 1:
                // Message 1 fires when no fix came within three intervals. It clears hasFirstFix
                // so the next fix is announced again.
                android.support.v4.media.session.FlpLog.warn("GnssEngineManager_FLP", "Delivered position lost message");
                this.hasFirstFix = false;
                onGnssFixChanged(now, false);
                return;
            case 2:
                RecentWindow satelliteLog = this.satelliteLog;
                // Message 2 logs a reason-0 record and reports the tracker's no-satellite summary
                // to both the base class and the controller.
                MotionRecord motionEvent = new MotionRecord();
                motionEvent.timestamp = now;
                motionEvent.reason = 0;
                satelliteLog.window.addLast(motionEvent);
                SatelliteInfo noSatelliteSummary = ((SessionHolder) this.satelliteTracker.target).noSatelliteSummary;
                onSatelliteStatusChanged(now, noSatelliteSummary);
                this.currentEngine.updateNoSatellite(now);
                return;
            case 3:
                // Message 3 drops the activity detector only if the controller still has stop type
                // 1, meaning no algorithm replaced it.
                if (this.currentEngine.getStopType() == 1) {
                    this.locationController.unregisterActivityDetector();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Rewrites a location as if it were fresh, flags it with isFromNsflp in its extras, and pushes
     * it to the gps provider through the update_last_location extra command.
     */
    public final void updateLastLocation(Location location) {
        // Shift the fix time forward by the age of the fix
        long delay = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
        location.setTime(location.getTime() + delay);
        // With delay added to the wall time and elapsed realtime set to now, a fix 1500 ms old is
        // sent with its time plus 1500 and an age of zero.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = location.getExtras();
        // Existing extras are reused so other keys survive; otherwise a new Bundle is attached.
        if (extras != null) {
            extras.putBoolean("isFromNsflp", true);
        } else {
            extras = new Bundle();
            extras.putBoolean("isFromNsflp", true);
            location.setExtras(extras);
        }
        Bundle commandParams = new Bundle();
        commandParams.putParcelable("last_location", location);
        android.support.v4.media.session.FlpLog.info("GnssEngineManager_FLP", "updateLastLocation to GLP");
        this.locationManager.sendExtraCommand("gps", "update_last_location", commandParams);
    }

    /**
     * Lets switchAlgorithm run again after a terminate.
     */
    @Override
    public final void initBindComplete(long timestamp) {
        this.terminated = false;
    }

    /**
     * If the device activity feature can be enabled, registers the detector and schedules message
     * 3 five seconds later, which unregisters it if no algorithm was picked by then. Otherwise it
     * reports an error code to the base class.
     */
    @Override
    public final void initBootComplete(long timestamp) {
        LocationManagerController devControl = this.locationController;
        if (devControl.setDeviceActivityFeature(true)) {
            devControl.registerActivityDetector(3073, 180, true);
            sendEmptyMessageDelayed(3, 5000L);
        } else {
            android.support.v4.media.session.FlpLog.warn("GnssEngineManager_FLP", "Not available device activity detector service");
            onUpdateExceptionCatcher(timestamp, "GnssStopController", "ERROR_CODE", "SEM_CONTEXT_SERVICE", true);
        }
    }

    /**
     * Logs the conformity index as a warning before forwarding it.
     */
    public final void updateQcNoise(long timestamp, float conformity) {
        android.support.v4.media.session.FlpLog.warn("GnssEngineManager_FLP", "Robust Location, Conformity Index= " + conformity);
        super.onUpdateQcNoiseMessage(timestamp, conformity);
    }

    /**
     * Logs detection or recovery at error level, then forwards the event to the base class.
     */
    public final void updateSilentReset(long timestamp, boolean detected) {
        if (detected) {
            android.support.v4.media.session.FlpLog.error("GnssEngineManager_FLP", "SilentReset occurred");
        } else {
            android.support.v4.media.session.FlpLog.error("GnssEngineManager_FLP", "SilentReset recovered");
        }
        super.onDetectSilentReset(timestamp, detected);
    }

    /**
     * Runs only on the first call; later calls return at once, even with different packedFlags.
     */
    public final void loadFeatureFlags(int packedFlags) {
        if (this.featureFlags != null) {
            return;
        }
        this.featureFlags = new HashMap();
        // Each entry is "<bit index>;<flag name>"
        String[] entries = mAppContext.getResources().getStringArray(R.array.rttflags_desc);
        for (String entry : entries) {
            // Null or empty resource entries are skipped.
            if (entry != null && !entry.isEmpty()) {
                String[] parts = entry.split(";");
                String flgName = parts[1];
                // A flag is true when its bit index is set in packedFlags: with packedFlags 8
                // (binary 1000), index 3 is true and index 0 is false.
                this.featureFlags.put(flgName, Boolean.valueOf(((1 << Integer.parseInt(parts[0])) & packedFlags) != 0));
            }
        }
        HashMap featureFlags = this.featureFlags;
        Object defaultObj = false;
        // Missing keys default to false.
        if ((featureFlags != null ? Boolean.TRUE.equals(featureFlags.getOrDefault("PDAPI_BDMSG_DATA_ATLCLOSE_ENABLED", defaultObj)) : false)) {
            updateAtlCloseFormatSupportable();
        }
        // shouldLogByUtMode is only turned on here, never off, so once the failure-message flag is
        // seen it stays on.
        if (!LocationHelper.shouldLogByUtMode) {
            HashMap featureFlags2 = this.featureFlags;
            if (featureFlags2 != null) {
                defaultObj = featureFlags2.getOrDefault("PDAPI_BDMSG_DATA_FAILMSG_ENABLED", defaultObj);
            }
            if (Boolean.TRUE.equals(defaultObj)) {
                LocationHelper.shouldLogByUtMode = true;
            }
        }
    }

    /**
     * The arguments are swapped when forwarding: quality comes first here but second in the base
     * call.
     */
    public final void updateXoFieldCalQuality(int quality, long timestamp) {
        super.onUpdateXoFieldCalQuality(timestamp, quality);
    }

    /**
     * The detector is created on first use. The same time and uncertainty go to the latest sample
     * and both trackers.
     */
    public final void updateXoFrequencyData(long timestamp, int time, int uncertainty, int freq) {
        if (this.frequencyErrorDetector == null) {
            this.frequencyErrorDetector = new QualityStatus();
        }
        QualityStatus freqDetector = this.frequencyErrorDetector;
        android.support.v4.media.session.FlpLog.info("XoFrequencyErrorDetector_FLP", "updateData, " + QualityStatus.label(time) + "," + uncertainty + "," + freq);
        freqDetector.latest.timestamp = timestamp;
        freqDetector.latest.state = time;
        freqDetector.latest.confidence = uncertainty;
        SampleTracker.update(freqDetector.estimated, timestamp, time, uncertainty);
        SampleTracker.update(freqDetector.daily, timestamp, time, uncertainty);
        // resetCount takes the latest freq value rather than adding to it.
        freqDetector.resetCount = freq;
    }

    /**
     * Maps the state mask to a level (2 when the bit with value 8 is set, otherwise 1) and stores
     * it in three counters held in a LocationManagerController. userInfo keeps the latest level,
     * while context and callback keep level 2 once reached.
     */
    public final void updateXoOutOfSpecData(int oosState, long timestamp) {
        if (this.outOfSpecDetector == null) {
            this.outOfSpecDetector = new LocationManagerController();
        }
        LocationManagerController outOfSpecDetector = this.outOfSpecDetector;
        // Negative masks are rejected before any counter changes.
        if (oosState < 0) {
            android.support.v4.media.session.FlpLog.warn("XoOutOfSpecErrorDetector_FLP", "updateData, Invalid stateMask");
            return;
        }
        int updateLiveValue = ((oosState & 8) != 0 ? 2 : 1);
        android.support.v4.media.session.FlpLog.info("XoOutOfSpecErrorDetector_FLP", "updateData, OOS=".concat(CodeNames.qualityName(updateLiveValue)));
        ((CounterState) outOfSpecDetector.userInfo).timestamp = timestamp;
        ((CounterState) outOfSpecDetector.userInfo).level = updateLiveValue;
        // The same level refreshes the timestamp, a rise to 2 sets both fields, and a drop to 1 is
        // ignored. After updates 2 then 1, context stays at 2 with the first update's timestamp.
        if (((CounterState) outOfSpecDetector.context).level == updateLiveValue) {
            ((CounterState) outOfSpecDetector.context).timestamp = timestamp;
        } else if (updateLiveValue == 2) {
            ((CounterState) outOfSpecDetector.context).timestamp = timestamp;
            ((CounterState) outOfSpecDetector.context).level = 2;
        }
        if (((CounterState) outOfSpecDetector.callback).level == updateLiveValue) {
            ((CounterState) outOfSpecDetector.callback).timestamp = timestamp;
        } else if (updateLiveValue == 2) {
            ((CounterState) outOfSpecDetector.callback).timestamp = timestamp;
            ((CounterState) outOfSpecDetector.callback).level = 2;
        }
    }

    /**
     * netType 1, 2 and 4 count as powered. Only a change in that status updates the controller and
     * re-runs checkGpsStop, so a change from 1 to 2 does nothing.
     */
    @Override
    public final void onBatteryStateChanged(long timestamp, int netType) {
        StopController stopController = this.currentEngine;
        boolean onPower = netType == 1 || netType == 2 || netType == 4;
        if (stopController.plugged != onPower) {
            stopController.plugged = onPower;
            stopController.checkGpsStop(timestamp);
        }
    }

    /**
     * Only stores the interval; it takes effect when the next fix re-arms the lost-fix timer.
     */
    @Override
    public final void onGlpIntervalChanged(long timestamp, int interval, boolean emptySet) {
        this.glpInterval = interval;
    }

    /**
     * Null locations are ignored; others are only logged with provider GMS_FUSED.
     */
    @Override
    public final void onGmsLocationChanged(long timestamp, Location location) {
        if (location == null) {
            return;
        }
        logPosition(timestamp, "GMS_FUSED", location);
    }

    /**
     * Announces the first fix of an engine on-period, passes each fix to the controller and the
     * position logger, and re-arms the lost-fix timer.
     */
    @Override
    public final void onGpsLocationChanged(long timestamp, Location location) {
        android.support.v4.media.session.FlpLog.info("GnssEngineManager_FLP", "onGpsLocationChanged, provider=" + location.getProvider() + " / isMock=" + location.isFromMockProvider() + " / speed=" + TimeFormat.getSpeed(location) + " / time=" + location.getTime() + " / elapsed=" + location.getElapsedRealtimeNanos());
        if (!this.hasFirstFix) {
            onGnssFixChanged(timestamp, true);
        }
        this.hasFirstFix = true;
        this.currentEngine.onLocation(timestamp, location);
        logPosition(timestamp, "gps", location);
        removeMessages(1);
        int interval = this.glpInterval;
        // Report the fix as lost after three missed intervals
        if (interval <= 4000) {
            // Intervals below 1000 ms count as 1000, so 500 gives a 3000 ms timer and 4000 gives
            // 12000. Above 4000 no timer is armed, and the previous one was already removed.
            sendEmptyMessageDelayed(1, Math.max(interval, 1000) * 3);
        }
    }

    /**
     * Looks for any high-power request, and for high-power requests from packages in two policy
     * sets, stopping early once all three are found. With a high-power request and any action
     * except TRACKING_CHANGED, it recomputes minInterval and updates the controller. When
     * LocationHelper.qcChipset is set, a matching navigation request also makes the silent log
     * controller re-evaluate.
     */
    @Override
    public final void onLocationRequestUpdated(long timestamp, List requests, RequestAction callbackType) {
        boolean isHighPowerRequest = false;
        boolean wantsGps = false;
        boolean navRequested = false;
        for (ILocationRequestInfo versionedService : (List<ILocationRequestInfo>) requests) {
            if (!isHighPowerRequest) {
                if (versionedService.isHighPowerRequest()) {
                    isHighPowerRequest = true;
                }
            }
            if (!wantsGps && (versionedService.isHighPowerRequest() && LocationPolicy.quaternaryEncodedSet.contains(versionedService.getPackageName()))) {
                wantsGps = true;
            }
            if (!navRequested && (versionedService.isHighPowerRequest() && LocationPolicy.primaryEncodedSet.contains(versionedService.getPackageName()))) {
                navRequested = true;
            }
            if (isHighPowerRequest && wantsGps && navRequested) {
                break;
            }
        }
        if (isHighPowerRequest && callbackType != RequestAction.TRACKING_CHANGED) {
            LocationRequestData requestData = RequestDataHolder.instance;
            // Lowest interval among gps requests, read through LongExtractor(10), or -1 when there
            // are none.
            long lowestInterval = requestData.getRequestList("gps").stream().mapToLong(new LongExtractor(10)).min().orElse(-1);
            // Values at or below 1000 ms are raised to 1000, so a 200 ms request gives 1000; -1 is
            // kept.
            if (lowestInterval != -1 && lowestInterval <= 1000) {
                lowestInterval = 1000;
            }
            this.minInterval = lowestInterval;
            StopController engine = this.currentEngine;
            if (callbackType == RequestAction.REQUEST) {
                engine.onGpsRequest();
            }
            if (wantsGps && (callbackType == RequestAction.REQUEST || callbackType == RequestAction.REMOVE)) {
                // shouldTrackingApp is true while tracking requests exist.
                boolean trackingApp = engine.shouldTrackingApp = !requestData.trackingRequests.isEmpty();
                boolean gpsStopped = engine.gpsStopped;
                // The stop state is re-checked only when the tracking state equals gpsStopped. If
                // that check changes nothing while GPS is stopped, the monitor is completed with
                // code 9.
                if (trackingApp == gpsStopped) {
                    boolean changed = engine.checkGpsStop(timestamp);
                    if (gpsStopped && !changed) {
                        engine.onMotionMonitorComplete(9, timestamp);
                    }
                }
            }
            // Only an interval change touches monitoring: a disallowed interval completes it with
            // code 3, and otherwise a running engine restarts it.
            if (engine.interval != lowestInterval) {
                engine.interval = lowestInterval;
                String debugMsg = "onMinIntervalChanged=" + lowestInterval;
                android.support.v4.media.session.FlpLog.info(engine.tag, debugMsg);
                if (!StopController.isIntervalAllowed(lowestInterval)) {
                    engine.onMotionMonitorComplete(3, timestamp);
                } else if (engine.engineOn) {
                    engine.startMonitor(3, timestamp);
                }
                engine.checkGpsStop(timestamp);
            }
        }
        if (LocationHelper.qcChipset) {
            SilentLogController mapListener = this.silentLogController;
            if (mapListener != null && navRequested) {
                android.support.v4.media.session.FlpLog.debug("onChangedMapNaviListener");
                mapListener.reevaluate();
            }
        }
    }

    /**
     * When main logging (not sub-logging) starts, buffered position lines are flushed if the
     * position logger is running.
     */
    @Override
    public final void onLoggingStarted(long timestamp, boolean isSubLogging) {
        if (!isSubLogging && this.loggerHolder != null) {
            PositionLogger loggerInstance = (PositionLogger) this.loggerHolder.context;
            if (loggerInstance.running) {
                loggerInstance.flushHistory();
            }
        }
    }

    /**
     * Screen changes go straight to the current controller, including repeats.
     */
    @Override
    public final void onScreenStateChanged(long timestamp, boolean screenOn) {
        this.currentEngine.onScreenChanged(screenOn);
    }

    public final void updateXoTemperature(float temp) {
        if (this.temperatureDetector == null) {
            this.temperatureDetector = new SensorReading();
        }
        SensorReading tempDetector = this.temperatureDetector;
        android.support.v4.media.session.FlpLog.warn("XoTemperatureDetector_FLP", "updateXoTemperature, value=" + temp);
        // Both counters go up on every sample. maxValue and dailyMaxValue keep the largest
        // magnitude seen with its sign: 3 followed by -5 leaves -5.
        tempDetector.errorCount++;
        tempDetector.dailyErrorCount++;
        if (Math.abs(tempDetector.maxValue) < Math.abs(temp)) {
            tempDetector.maxValue = temp;
        }
        if (Math.abs(tempDetector.dailyMaxValue) < Math.abs(temp)) {
            tempDetector.dailyMaxValue = temp;
        }
    }

    /**
     * Completes monitoring with code 1, disables the activity feature and returns to the default
     * controller. It also drops the logger holder and stops and drops the silent log controller.
     * switchAlgorithm stays blocked until initBindComplete.
     */
    @Override
    public final void terminate(long timestamp) {
        this.terminated = true;
        this.currentEngine.onMotionMonitorComplete(1, timestamp);
        this.locationController.setDeviceActivityFeature(false);
        this.currentEngine = this.defaultEngine;
        if (this.loggerHolder != null) {
            this.loggerHolder = null;
        }
        SilentLogController silentLogController = this.silentLogController;
        if (silentLogController != null) {
            silentLogController.requestStop(false);
            this.silentLogController = null;
        }
    }
}
