/*
 * Runs a detector over handler messages. Provider-state messages and location messages only cache
 * their latest values in providerStates, lastLocation and lastLocationTime; each satellite update
 * advances the state machine. The first satellite update, and any that arrives 3000 ms or more
 * after the previous one, restart from the initial state. With progress 0 the handler waits for a
 * TRACKING fix state and a speed state code of at least 3 before it starts monitoring. The later
 * phases count NO_SATELLITE and SHADOW updates and recent fixes in SatStats, and post
 * SessionEnterTask or SessionRecoveryTask to the FusedRequestManager behind serviceHandle.
 */
package app.log;

import android.support.v4.media.session.FlpLog;

import app.control.LsiMessageHandler;

import app.brimevia.model.DeviceStatus;
import app.brimevia.model.LocationFeature;
import app.brimevia.model.LocationPolicy;
import app.brimevia.model.SessionEvent;
import app.brimevia.model.StateMapper;
import app.brimevia.model.StatusSingleton;
import app.brimevia.model.TimeFormat;

import app.state.EventCategory;
import app.state.EventType;
import app.state.FixState;
import app.state.SessionState;

import android.location.Location;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.sec.location.nsflp2.manager.FusedRequestManager;
import com.sec.location.nsflp2.manager.SessionEnterTask;
import com.sec.location.nsflp2.manager.SessionRecoveryTask;

import locationhelper.LocationHelper;

import stats.SatelliteInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a detection state machine over satellite, fix and provider-state updates. state starts at
 * 1, resetToMonitoring sets it to 2, an entry sets it to 3 and an exit sets it to 4.
 * StateMapper.indexOf turns state into the progress value that picks the branch below.
 */
public final class TunnelRecoveryHandler extends FilteredHandler {

    /**
     * Accuracy threshold. It is compared with the accuracy stored before entry (stats.ratio) and
     * with the accuracy of a recovery fix; a value of 45.0 or more counts as reaching it.
     */
    private static final double TUNNEL_RECOVERY_MIN_BIN = 45.0;
    /**
     * Count threshold shared by several checks: the NO_SATELLITE run needed before entry, the
     * non-lost updates that cancel a pending entry or force an exit, and degradeCount at recovery.
     */
    private static final int TUNNEL_RECOVERY_MIN_CROSSES = 5;
    /**
     * A fix counts as recent when lastLocationTime is less than this many milliseconds before the
     * current satellite update.
     */
    private static final long MAX_FIX_UPDATE_GAP = 3000;

    /**
     * Largest allowed gap in milliseconds between satellite updates. A gap of this size or more
     * resets the detector to its initial state.
     */
    private static final long MAX_ACTIVE_SATELLITE = 3000;

    /**
     * Counters and timestamps for the current episode. resetToMonitoring replaces the object, so a
     * local copy such as s in case 1 still points at the old one after a reset.
     */
    public SatStats stats;
    public int state;
    /**
     * Latest EventType per EventCategory, written only by provider-state messages. A category with
     * no message yet reads as null, which the phases treat as unknown.
     */
    public final HashMap providerStates;
    /**
     * Elapsed-realtime time of the last satellite update; 0 means none since the last reset to the
     * initial state.
     */
    public long lastNmeaTime;
    public long lastLocationTime;
    public Location lastLocation;
    public final LsiMessageHandler serviceHandle;

    public TunnelRecoveryHandler(Looper looper, LsiMessageHandler serviceHandle) {
        super(looper);
        this.lastNmeaTime = 0L;
        this.state = 1;
        this.providerStates = new HashMap();
        this.serviceHandle = serviceHandle;
        this.stats = new SatStats();
    }

    @Override
    public final List requiredTypes() {
        return Arrays.asList(SessionEvent.SATELLITE_UPDATE, SessionEvent.GPS_UPDATE, SessionEvent.SESSION_STATE_UPDATE);
    }

    /**
     * Integer mean of the boxed ints in list, using integer division. An empty list gives 0, and
     * [30, 31, 33] gives 94 / 3 = 31. Each element is cast to int, so a non-Integer element
     * throws.
     */
    public static int average(CopyOnWriteArrayList list) {
        if (list.size() == 0)
            return 0;
        int sum = 0;
        for (Object item : list)
            sum += (int) item;
        return sum / list.size();
    }

    /**
     * Calls resetToMonitoring first and then overwrites its state of 2 with 1. It also clears
     * lastNmeaTime, so the next satellite update takes the first-NMEA path.
     */
    public final void resetToInitialState() {
        FlpLog.debug("reset to initial state");
        resetToMonitoring();
        lastNmeaTime = 0L;
        state = 1;
    }

    /**
     * Fresh SatStats drops every counter, timestamp and sample list of the current episode, while
     * lastNmeaTime and providerStates are kept.
     */
    public final void resetToMonitoring() {
        FlpLog.debug("resetToMonitoring");
        stats = new SatStats();
        state = 2;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Monotonic milliseconds since boot. All timestamps and gaps below use this clock, so
        // changes to wall-clock time do not affect them.
        long currentTime = SystemClock.elapsedRealtime();
        switch (LocationPolicy.SESSION_EVENTS[msg.what].ordinal()) {
            case 4: // provider state update
                EventType newState = (EventType) msg.obj;
                providerStates.put(EventCategory.values()[msg.arg1], newState);
                return;
            case 3: // location update
                Location location = (Location) msg.obj;
                this.lastLocation = location;
                this.lastLocationTime = currentTime;
                return;
            case 2: // satellite update
                // On chipsets flagged qcChipset, satellite updates are ignored entirely, so the
                // state machine never advances.
                if (LocationHelper.qcChipset)
                    return;
                SatelliteInfo satelliteInfo = (SatelliteInfo) msg.obj;
                long previousNmeaTime = lastNmeaTime;
                // resetToInitialState zeroes lastNmeaTime, so the timestamp has to be stored after
                // the reset, not before.
                if (previousNmeaTime == 0L) {
                    resetToInitialState();
                    lastNmeaTime = currentTime;
                    FlpLog.debug("first NMEA received at " + TimeFormat.format(lastNmeaTime, "MM-dd.HH:mm:ss.SSS"));
                } else {
                    lastNmeaTime = currentTime;
                    long timeGap = currentTime - previousNmeaTime;
                    // Example: previous 10000 and current 13500 give a gap of 3500 ≥ 3000, so the
                    // detector resets. The reset also zeroes lastNmeaTime, so the next update
                    // starts over as a first NMEA.
                    if (timeGap >= MAX_ACTIVE_SATELLITE) {
                        FlpLog.info("TunnelRecoveryDetector_FLP", "Time Gap (" + timeGap + ") grow larger than " + MAX_ACTIVE_SATELLITE + "ms");
                        resetToInitialState();
                        return;
                    }
                }
                if (satelliteInfo != null){
                    // lastLocationTime starts at 0, so before any location message this is false
                    // once the device has been up for 3000 ms or more.
                    boolean isRecentlyFixUpdated = (currentTime - this.lastLocationTime <  MAX_FIX_UPDATE_GAP);

                    // -1.0 marks "no recent fix". Phases store accuracy only inside
                    // isRecentlyFixUpdated branches.
                    double accuracy = -1.0;
                    if (isRecentlyFixUpdated)
                    accuracy = TimeFormat.accuracyOf(lastLocation);

                    // progress 0 falls through to the start-monitoring check after the switch; 1,
                    // 2 and 3 select the pre-entry, entered and exited phases below.
                    int progress = StateMapper.indexOf(state);
                    if (progress != 0) {
                        SessionState BLOCKED = SessionState.SHADOW;
                        SessionState LOST = SessionState.NO_SATELLITE;
                        EventCategory SATELLITE_STATE = EventCategory.SATELLITE;
                        switch (progress) {
                            case 1:
                                SatStats s = stats;
                                // Count read before any reset. If the reset at the recent-fix
                                // branch runs, this local keeps the old value while
                                // stats.lastCount starts over.
                                int lastZeroCnt = s.lastCount;
                                if (isRecentlyFixUpdated) {
                                    // A recent fix with no NO_SATELLITE run yet only refreshes the
                                    // pre-entry reference point: the time of the last good fix and
                                    // its accuracy.
                                    if (lastZeroCnt == 0) {
                                        s.firstSeen = lastNmeaTime;
                                        s.ratio = accuracy;
                                        return;
                                    }
                                    resetToMonitoring();
                                }
                                EventType satState = (EventType) this.providerStates.get(SATELLITE_STATE);
                                // Without a known satellite state the detector cannot judge the
                                // update, so it drops back to the initial state.
                                if (satState == null) {
                                    resetToInitialState();
                                } else {
                                    // Extends the NO_SATELLITE run. lastSeen is stamped only on
                                    // the first update of the run, and any run of other updates
                                    // (peakCount) is cleared.
                                    if (satState == LOST) {
                                        if (lastZeroCnt == 0)
                                            stats.lastSeen = lastNmeaTime;
                                        stats.lastCount++;
                                        stats.peakCount = 0;
                                        // Uses the count from before this increment. Example:
                                        // lastZeroCnt 4 returns, and lastZeroCnt 5 reaches the
                                        // accuracy check, so entry needs at least six consecutive
                                        // lost updates.
                                        if (lastZeroCnt < TUNNEL_RECOVERY_MIN_CROSSES)
                                            return;
                                        // Example: a last pre-entry accuracy (ratio) of 50.0 ≥
                                        // 45.0 enters. 30.0 abandons the episode and restarts
                                        // monitoring.
                                        if (stats.ratio >= TUNNEL_RECOVERY_MIN_BIN) {
                                            FlpLog.info("TunnelRecoveryDetector_FLP", "checkIfEntered, ENTERED with lastFixTimeBeforeEnter(+" + (this.lastNmeaTime - this.stats.firstSeen) + ") and firstZeroSatelliteTime(+" + (this.lastNmeaTime -this.stats.lastSeen) + ")");
                                            state = 3;
                                            return;
                                        }
                                        resetToMonitoring();
                                        return;
                                    }
                                    // Only while a NO_SATELLITE run is open: SHADOW counts toward
                                    // both the run and the non-lost tally, and other states with a
                                    // code above 2 count only toward the non-lost tally.
                                    if (lastZeroCnt > 0) {
                                        if (satState == BLOCKED){
                                            ++stats.peakCount;
                                            ++stats.lastCount;
                                        }
                                        else if (satState.getCode() > 2)
                                            ++stats.peakCount;
                                    }
                                    // Five non-lost updates inside an open run cancel the pending
                                    // entry.
                                    if (stats.peakCount >= TUNNEL_RECOVERY_MIN_CROSSES)
                                        resetToMonitoring();
                                }
                                return;
                            case 2:
                                // A recent fix while entered ends the episode early: stats are
                                // reset and a SessionEnterTask is posted.
                                if (isRecentlyFixUpdated) {
                                    FlpLog.debug("checkIfExited, recovered fast enough (in ENTERED state)");
                                    resetToMonitoring();
                                    SessionEnterTask enterTask = new SessionEnterTask(this.serviceHandle, currentTime);
                                    ((FusedRequestManager) this.serviceHandle.target).post(enterTask);
                                    return;
                                }
                                satState = (EventType) this.providerStates.get(SATELLITE_STATE);
                                if (satState != null) {
                                    if (satState == LOST) {
                                        s = stats;
                                        s.lastAlert = lastNmeaTime;
                                        s.lastCount++;
                                        stats.peakCount = 0;
                                        return;
                                    }
                                    // SHADOW delays the exit. Each one bumps peakCount, and the
                                    // exit only happens once peakCount reaches 5; any other
                                    // non-NO_SATELLITE state exits at once.
                                    if (satState == BLOCKED) {
                                        s = stats;
                                        ++s.peakCount;
                                        ++stats.lastCount;
                                        if (s.peakCount < TUNNEL_RECOVERY_MIN_CROSSES)
                                            return;
                                    }
                                    /** EXITTED state */
                                    FlpLog.debug("checkIfExited, EXITED with LastZeroSatelliteTime(+" + (lastNmeaTime - this.stats.lastAlert) + ")");
                                    // Exited phase. The same SessionEnterTask is posted as on a
                                    // fast recovery, but state moves to 4 instead of back to
                                    // monitoring.
                                    state = 4;
                                    SessionEnterTask enterTask = new SessionEnterTask(this.serviceHandle, currentTime);
                                    ((FusedRequestManager) this.serviceHandle.target).post(enterTask);
                                    return;
                                }
                                return;
                            case 3:
                                /** Recovery fix */
                                if (isRecentlyFixUpdated) {
                                    stats.lastChange = lastNmeaTime;
                                    stats.lastRatio = accuracy;
                                    // Takes the quiet path if fewer than 5 degraded updates were
                                    // counted or the recovery fix accuracy is below 45.0. Only a
                                    // long degraded period that ends in a fix at or above 45.0 is
                                    // reported.
                                    if (stats.degradeCount < TUNNEL_RECOVERY_MIN_CROSSES || accuracy < TUNNEL_RECOVERY_MIN_BIN){
                                        FlpLog.debug("Tunnel recovery success within 5 sec, normal operation");
                                        resetToMonitoring();
                                        return;
                                    }
                                    // The attributes carry the chip vendor and info, the averaged
                                    // top-six signal and visible-satellite samples, the recovery
                                    // accuracy (under SPEED), the degraded update count, and the
                                    // time from the last pre-entry fix to this fix.
                                    LocationFeature feature = LocationFeature.NSTR;
                                    HashMap attrs = new HashMap();
                                    DeviceStatus deviceStatus = StatusSingleton.INSTANCE;
                                    attrs.put("CHVD", StateMapper.vendorName(deviceStatus.chipVendor));
                                    attrs.put("CHIF", deviceStatus.chipInfo);
                                    attrs.put("AVTSS", String.valueOf(TunnelRecoveryHandler.average(stats.top6Samples)));
                                    attrs.put("AVVS", String.valueOf(TunnelRecoveryHandler.average(stats.visibleSvSamples)));
                                    attrs.put("SPEED", String.valueOf(stats.lastRatio));
                                    attrs.put("TRT", String.valueOf(stats.degradeCount));
                                    attrs.put("TNDR", TimeFormat.formatDuration(stats.lastChange - stats.firstSeen));
                                    SessionRecoveryTask recoveryTask = new SessionRecoveryTask(this.serviceHandle, currentTime, feature, attrs, null);
                                    ((FusedRequestManager) this.serviceHandle.target).post(recoveryTask);
                                    // Unlike the quiet path, a reported recovery goes back to the
                                    // initial state, so monitoring must be re-armed by the
                                    // progress 0 check.
                                    resetToInitialState();
                                    return;
                                }
                                satState = (EventType) this.providerStates.get(SATELLITE_STATE);
                                if (satState == null)
                                    return;
                                // A renewed NO_SATELLITE update after exit abandons the recovery
                                // measurement.
                                if (satState == LOST) {
                                    resetToMonitoring();
                                    return;
                                }
                                // SHADOW updates are neither counted nor sampled; every other
                                // state counts as a degraded update and adds one sample to each
                                // list.
                                if (satState == BLOCKED) {
                                    FlpLog.debug("cannot blame");
                                } else {
                                    stats.degradeCount++;
                                    int visibleSatellites = satelliteInfo.visibleSv;
                                    int topSixSignal = satelliteInfo.top6Avg;
                                    FlpLog.debug("averageSatelliteStatus(), visibleSatellites = " + visibleSatellites  + " / topSixSignal = " + topSixSignal);
                                    stats.visibleSvSamples.add(visibleSatellites);
                                    stats.top6Samples.add(topSixSignal);
                                }

                                // Gives up after 180 degraded updates without a qualifying fix.
                                // SHADOW and null-state updates do not count toward this.
                                if (stats.degradeCount >= 180) {
                                    FlpLog.debug("checkRecoveryTime(), timed out so reset to monitoring");
                                    resetToMonitoring();
                                }
                                return;
                        }
                        return;
                    }

                    // Start-monitoring check for progress 0. It needs both the fix and speed
                    // categories to have reported at least once.
                    EventType gpsFixState = (EventType) providerStates.get(EventCategory.GPS_FIX);
                    EventType speedState =  (EventType) providerStates.get(EventCategory.SPEED);
                    if (gpsFixState != null && speedState != null) {
                        // start monitoring only while tracking at speed
                        boolean BLOCKED = false;
                        if (gpsFixState == FixState.TRACKING && speedState.getCode() >= 3){
                            FlpLog.info("TunnelRecoveryDetector_FLP", "checkToMonitor, start MONITORING tunnel recovery");
                            BLOCKED = true;
                        }
                        if (BLOCKED)
                            state = 2;
                        else
                            FlpLog.debug("gpsFixState = " + gpsFixState + " / speedState = " + speedState);
                    }
                }
                return;
        }
    }
}
