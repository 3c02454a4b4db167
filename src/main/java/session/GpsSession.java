/*
 * Keeps the timeline of one GPS session and answers questions about it. initialize puts one
 * tracker per EventCategory into stateMap, and each tracker keeps a timestamped stateHistory. The
 * query methods read those histories, directly or through getStateMap, to give the state at a
 * time, per-state durations, first-fix and lost-time figures, and a summary string. modeAt and
 * intervalAt combine the start-of-session settings with the SUPL and XTRA session lists and the
 * interval history. The active flag decides where open intervals end: at now or a caller's time
 * while set, at endTime otherwise.
 */
package session;

import app.collections.BoundedSkipListMap;
import app.filter.RequestFilter;
import app.filter.SumOperator;
import app.brimevia.model.TimeFormat;
import app.state.EventCategory;
import app.state.EventType;
import app.state.FixState;
import app.state.SessionState;
import app.state.StateTracker;
import app.supl.SuplSession;
import session2.XtraSession;
import gnss.motion.history.MotionHistory;
import location.request.LocationRequestProxy;
import fusedlocation.state.AppStateDetector;
import fusedlocation.state.AppStateListener;
import fusedlocation.state.DeviceEnvironmentState;
import fusedlocation.state.GpsFixState;
import fusedlocation.state.JammerState;
import fusedlocation.state.NoiseState;
import fusedlocation.state.SatelliteState;
import fusedlocation.state.SpeedState;

import android.location.Location;
import android.os.SystemClock;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class GpsSession extends TimedSession {
    /**
     * These are whole-session validity flags. When one is set, modeAt reports its bit without
     * scanning the matching session list.
     */
    public boolean xtraValid;
    public boolean suplValid;
    public boolean active = false;

    /**
     * Only the no-argument constructor sets this. initialize then leaves the session inactive, and
     * getStateMap and hasValidFix fall back to their reset answers.
     */
    public boolean reset = false;
    /**
     * Maps each EventCategory to its tracker and is filled by initialize. Each getter casts the
     * entry to the tracker subclass it expects for that category, such as GpsFixState for GPS_FIX
     * or AppStateDetector for APP.
     */
    public final HashMap stateMap = new HashMap();
    public String maxNlpErrorSource = "Unknown";
    public final BoundedSkipListMap events = new BoundedSkipListMap(100);
    public final BoundedSkipListMap satellitePool = new BoundedSkipListMap();
    public boolean longTtffReported = false;
    public boolean lostFlag = false;
    public int fixCount = 0, lostCount = 0;
    public int connectionType;
    /**
     * Defaults to 3 unless the config sets it. modeAt shifts this value left past the two validity
     * bits.
     */
    public int operationMode = 3;
    public long gpsInterval;
    public long maxNlpErrorTime = -1L;
    /**
     * getStateMap returns this map in place of a tracker history when the session is reset or the
     * category has no tracker.
     */
    public final BoundedSkipListMap appPool = new BoundedSkipListMap();
    public Location lastLocation = null;
    public float maxNlpError = -1f;
    /**
     * A null list here makes modeAt rely on suplValid alone; xtraSessions plays the same role for
     * xtraValid.
     */
    public LinkedList suplSessions;
    public LinkedList xtraSessions;
    /**
     * Maps timestamps to Integer intervals. When it is null, intervalAt returns gpsInterval for
     * every time.
     */
    public BoundedSkipListMap intervalHistory = null;
    /**
     * Timestamp-keyed connection entries that hadNoDataConnection filters; when this is null, that
     * method answers false for connection types from 2 up.
     */
    public BoundedSkipListMap connectionTypeHistory = null;
    public double totalDistance;
    public boolean crashed;
    public boolean jammed;
    public boolean endedByPsm;
    public final MotionHistory jammerWindow = new MotionHistory();

    /**
     * Builds a reset placeholder. reset is set before initialize, so the trackers are installed
     * but the session is neither made active nor given a startTime, and the elapsedRealtime value
     * is passed in without being stored.
     */
    public GpsSession() {
        android.support.v4.media.session.FlpLog.debug("dummy");
        this.reset = true;

        long currentTime = SystemClock.elapsedRealtime();

        initialize(currentTime, null);
    }

    /**
     * The config values are copied before initialize runs, since initialize starts the trackers at
     * config.startTime and the copied values feed modeAt, intervalAt and hadNoDataConnection.
     */
    public GpsSession(GpsSessionConfig config) {
        this.suplValid = config.suplValid;
        this.xtraValid = config.xtraValid;
        this.gpsInterval = config.interval;
        this.operationMode = config.operationMode;
        this.connectionType = config.connectionType;

        initialize(config.startTime, config.fixReport);

        android.support.v4.media.session.FlpLog.info("GpsSession_FLP",
                "New GPS Session started"
                        + ", GlpInterval=" + this.gpsInterval
                        + " / OperationMode=" + this.operationMode);
    }

    /**
     * A fix stage is any non-INIT state whose ordinal is below 4. isLostStage covers ordinals from
     * 4 up, so null and INIT belong to neither stage.
     */
    public static Boolean isFixStage(SessionState state) {
        boolean result = state != null
                && state.ordinal() < 4
                && state != SessionState.INIT;

        return result;
    }

    public static Boolean isLostStage(SessionState state) {
        boolean result = state != null
                && state.ordinal() >= 4;

        return result;
    }

    /**
     * Scans every entry and keeps the value of the last one whose key is at or before timestamp,
     * which is the interval in force when keys ascend. For example, with {0:1000, 5000:2000}, time
     * 3000 gives 1000 and time 6000 gives 2000. A time before the first key gives gpsInterval.
     */
    @Override
    public final long intervalAt(long timestamp) {
        AbstractMap intervals = this.intervalHistory;

        if (intervals == null) {
            return this.gpsInterval;
        }

        long result = this.gpsInterval;

        for (Map.Entry entry : (Set<Map.Entry>) intervals.entrySet()) {
            if ((long) entry.getKey() <= timestamp) {
                result = ((Integer) entry.getValue()).intValue();
            }
        }

        return result;
    }

    /**
     * Packs operationMode << 2 | SUPL valid << 1 | XTRA valid. For example, mode 3, SUPL valid and
     * XTRA not gives 12 | 2 = 14. Both scans stop at the first session starting after timestamp,
     * so the lists must be in start order.
     */
    @Override
    public final int modeAt(long timestamp) {
        // A set session-wide flag wins; only when it is false is the SUPL list scanned for a
        // position delivered before timestamp.
        boolean suplBit = this.suplValid;

        cond: {
            if (!suplBit) {
                AbstractCollection sessions = this.suplSessions;

                if (sessions != null) {
                    Iterator it = sessions.iterator();

                    while (it.hasNext()) {
                        SuplSession session = (SuplSession) it.next();
                        long bits = session.startTime;

                        if (bits > timestamp) {
                            break cond;
                        }

                        bits = session.posTime;

                        // Only a session that delivered a position (posTime above 0) strictly
                        // before timestamp sets the bit. A session with no position yet, or one
                        // reported at or after timestamp, is passed over.
                        if (bits <= 0L || bits >= timestamp) {
                            continue;
                        }

                        suplBit = true;
                        break;
                    }
                }
            }
        }

        boolean xtraBit = this.xtraValid;

        if (((!xtraBit) &&
                (this.xtraSessions != null))) {
            Iterator it = this.xtraSessions.iterator();

            while (it.hasNext()) {
                XtraSession session = (XtraSession) it.next();
                long bits = session.startTime;

                if (bits > timestamp) {
                    break;
                }

                bits = session.injectTime;

                // Same rule as above, using injectTime for the XTRA bit.
                if (bits <= 0L || bits >= timestamp) {
                    continue;
                }

                xtraBit = true;
                break;
            }
        }

        // bit 1: SUPL valid, bit 0: XTRA valid, operation mode above them
        int validBits = (suplBit ? 1 : 0) << 1;

        validBits |= xtraBit ? 1 : 0;

        return (this.operationMode << 2) | (validBits);
    }

    /**
     * requireNonNull throws NullPointerException when there is no APP tracker. The cast assumes
     * the APP tracker's current state is a LocationRequestProxy.
     */
    public final LocationRequestProxy getAppState() {
        HashMap stateMap = this.stateMap;
        Objects.requireNonNull((StateTracker) stateMap.get(EventCategory.APP));

        EventType appEvent = ((StateTracker) stateMap.get((EventCategory.APP)))
                .currentState;

        return (LocationRequestProxy) appEvent;
    }

    /**
     * Returns the current state of the category's tracker. A category that initialize did not
     * install throws NullPointerException here.
     */
    public final EventType getState(EventCategory category) {
        HashMap stateMap = this.stateMap;
        Objects.requireNonNull((StateTracker) stateMap.get(category));

        EventType state = ((StateTracker) stateMap.get(category))
                .currentState;

        return state;
    }

    /**
     * Reads firstFixTime from the GPS_FIX tracker. initialize sets it to -1, and it stays -1 until
     * a first fix is recorded.
     */
    public final long getFixTime() {
        HashMap stateMap = this.stateMap;
        Objects.requireNonNull((StateTracker) stateMap.get(EventCategory.GPS_FIX));

        long firstFixTime =
                ((GpsFixState) stateMap.get(EventCategory.GPS_FIX)).firstFixTime;

        return firstFixTime;
    }

    /**
     * Returns the APP detector's currentSnapshot. getStateAt returns this for APP at exactly
     * startTime, and SessionSnapshot copies it.
     */
    public final LocationRequestProxy getAppLocation() {
        HashMap stateMap = this.stateMap;
        Objects.requireNonNull((StateTracker) stateMap.get(EventCategory.APP));

        LocationRequestProxy snapshot =
                ((AppStateDetector) stateMap.get((EventCategory.APP)))
                        .currentSnapshot;

        return snapshot;
    }

    /**
     * Accumulated LOST time plus, while the session is open (active), the running stretch if
     * the tracker is LOST now. Example: 4000 accumulated and LOST since 10000 at now 13000 gives
     * 7000. Closing the session adds the running stretch to the accumulated time.
     */
    public final long getLostDuration() {
        GpsFixState tracker =
                (GpsFixState)
                        this.stateMap.get(EventCategory.GPS_FIX);

        long duration;

        if (this.active && tracker.currentState == FixState.LOST) {
            long now = SystemClock.elapsedRealtime();
            duration = tracker.accumulatedTime + (now - tracker.stateTime);
        } else {
            duration = tracker.accumulatedTime;
        }

        return duration;
    }

    /**
     * Totals the time spent in lost-stage satellite states (ordinal 4 and up) from startTime to
     * time, with time capped at endTime. Each history entry closes the interval opened by the one
     * before it. Example: startTime 0, endTime 1000, entries {0:fix-stage, 200:lost-stage,
     * 600:fix-stage} and time 800 give 600-200 = 400.
     */
    public final long getSatelliteTimeUntil(long time) {
        long st = this.startTime;

        if (time <= st) {
            return 0L;
        }

        long duration = 0L;

        long et = this.endTime;

        if (time > et) {
            time = et;
        }

        SessionState state = null;

        for (Map.Entry entry : (Set<Map.Entry>) (getStateMap(EventCategory.SATELLITE).entrySet())) {
            long timestamp = (long) entry.getKey();
            SessionState nextState = ((SessionState) (entry.getValue()));

            // Entries after time end the walk, but an entry stamped exactly at time still closes
            // the previous interval.
            if (time < timestamp) {
                break;
            }

            if (state != null
                    && state.ordinal() >= 4) {
                duration += timestamp - st;
            }

            st = timestamp;
            state = nextState;
        }

        // The state in force at time runs on until time itself, so a lost stretch still open at
        // time is counted up to it.
        if (state != null
                && state.ordinal() >= 4) {
            duration += time - st;
        }

        return duration;
    }


    /**
     * Overlap of [time1, time2] with the session, starting at max(time1, startTime). When
     * active is set the end is time2, otherwise endTime. Only the last branch clamps to 0:
     * time1 1500 with endTime 1200 gives 0.
     */
    public final long getOverlapDuration(long time1, long time2) {

        android.support.v4.media.session.FlpLog.debug("ST=" + time1
                + "/ET=" + time2
                + "/SST=" + this.startTime
                + "/SET" + this.endTime);

        boolean isActive = this.active;

        if (time1 <= startTime) {

            if (isActive) {
                return time2 - startTime;
            } else {
                return endTime - startTime;
            }

        }

        if (isActive) {
            return time2 - time1;
        }

        long diff = endTime - time1;

        if (diff >= 0L) {
            return diff;
        }

        return 0L;
    }

    /**
     * Sums time per satellite state, with each entry lasting until the next one. The last entry
     * runs to now when active is set, otherwise to endTime. Example: {0:A, 100:B, 250:A} with
     * endTime 400 gives A=250 and B=150.
     */
    public final HashMap getSatelliteStateDurations() {

        HashMap stateMap = this.stateMap;
        Objects.requireNonNull((StateTracker) stateMap.get(EventCategory.SATELLITE));

        StateTracker tracker =
                (StateTracker) stateMap.get(EventCategory.SATELLITE);

        HashMap result = new HashMap();

        EventType prevState = null;
        EventType currentState;

        long prevTime = 0;
        long currentTime;

        // Reads the tracker history directly, not through getStateMap, so a reset session still
        // uses its own SATELLITE tracker. An empty history returns an empty map.
        for (Map.Entry entry : (Set<Map.Entry>) (tracker.stateHistory.entrySet())) {

            // The first entry only opens an interval. Each later entry closes the previous
            // interval and charges its length to the previous state.
            if (prevState == null) {
                prevTime = (long) entry.getKey();
                prevState = (EventType) entry.getValue();
                continue;
            }

            currentTime = (long) entry.getKey();
            currentState = (EventType) entry.getValue();

            result.merge(
                    prevState,
                    currentTime - prevTime,
                    new SumOperator(1)
            );

            prevTime = currentTime;
            prevState = currentState;
        }

        if (prevState != null) {

            // The open interval ends at the current elapsedRealtime while active is set, and at
            // the stored endTime otherwise.
            boolean sessionActive = this.active;

            long endTimestamp = this.endTime;

            long serviceTime = SystemClock.elapsedRealtime();

            if (!sessionActive) {
                serviceTime = endTimestamp;
            }

            result.merge(
                    prevState,
                    serviceTime - prevTime,
                    new SumOperator(1)
            );
        }

        return result;
    }

    /**
     * Per-state time from startTime on: earlier intervals are dropped and the one straddling
     * startTime is clipped. The endTime argument is used only when active is set. An empty
     * timeline throws NoSuchElementException. Example: {0:A, 100:B}, startTime 50, ended at 300
     * gives A=50 and B=200.
     */
    public final ConcurrentHashMap getStateDurations(long startTime, long endTime, EventCategory category) {
        // startTime and endTime here are the parameters, which shadow the fields. The session's
        // own endTime is read into sessionEndTime for the inactive case.
        ConcurrentHashMap stateDurations = new ConcurrentHashMap();

        // The cast needs the category's history, or appPool, to be a ConcurrentSkipListMap; the
        // clipping below relies on its ascending key order.
        Iterator stateTimeline =
                ((ConcurrentSkipListMap) getStateMap(category)).entrySet().iterator();

        Map.Entry firstEvent = (Map.Entry) stateTimeline.next();
        EventType previousEvent = (EventType) firstEvent.getValue();
        Long previousTimestamp = (Long) firstEvent.getKey();

        while (stateTimeline.hasNext()) {
            Map.Entry timeEvent = (Map.Entry) stateTimeline.next();
            Long currentTimestamp = (Long) timeEvent.getKey();

            // Intervals that end at or before startTime add nothing. One that began before
            // startTime counts only from startTime.
            if (currentTimestamp > startTime) {
                if (previousTimestamp < startTime) {
                    stateDurations.merge(
                            previousEvent,
                            currentTimestamp - startTime,
                            new SumOperator(1)
                    );
                } else {
                    stateDurations.merge(
                            previousEvent,
                            currentTimestamp - previousTimestamp,
                            new SumOperator(1)
                    );
                }
            }

            previousEvent = (EventType) timeEvent.getValue();
            previousTimestamp = currentTimestamp;
        }

        // The last, still-open interval is clipped the same way before its length is added.
        if (previousTimestamp < startTime) {
            previousTimestamp = startTime;
        }

        boolean sessionActive = this.active;

        long sessionEndTime = this.endTime;

        if (sessionActive) {
            stateDurations.merge(
                    previousEvent,
                    endTime - previousTimestamp,
                    new SumOperator(1)
            );

            return stateDurations;
        }

        stateDurations.merge(
                previousEvent,
                sessionEndTime - previousTimestamp,
                new SumOperator(1)
        );

        return stateDurations;
    }

    /**
     * Reset sessions and categories without a tracker get appPool instead of a tracker history, so
     * callers receive a map either way.
     */
    public final Map getStateMap(EventCategory category) {
        if (!reset && stateMap.get(category) != null) {
            EventCategory category2 = category;

            Objects.requireNonNull(
                    (StateTracker) this.stateMap.get(category2));

            return ((StateTracker) this.stateMap.get(category2)).stateHistory;
        }
        return this.appPool;
    }

    /**
     * Returns the state in force at time, or null when time is before startTime or after a nonzero
     * endTime, or when the category has no tracker. Example with history {100:A, 300:B} and
     * startTime 100: time 250 gives A and time 300 gives B.
     */
    public final EventType getStateAt(EventCategory category, long time) {
        EventCategory category2 = category;

        long currentTime = this.startTime;
        if (time >= currentTime) {

            long endTime = this.endTime;
            if (endTime > 0 && endTime < time) {
                android.support.v4.media.session.FlpLog.debug("Couldn't get state by abnormal time input");
                return null;
            }
            if (this.stateMap.get(category2) == null) return null;

            EventType event = null;
            // A time after startTime scans the ordered history. An exact timestamp match returns
            // that entry; otherwise the last entry before time is returned, or null if there is
            // none.
            if (time != this.startTime) {
                Objects.requireNonNull(
                        (StateTracker) this.stateMap.get(category2));

                Map states =
                        ((StateTracker) this.stateMap.get(category2)).stateHistory;

                for (Map.Entry entry : (Set<Map.Entry>) states.entrySet()) {
                    long timeEntry = (long) entry.getKey();
                    Object entryValue = entry.getValue();

                    if (timeEntry == time) {
                        return (EventType) entryValue;
                    }

                    if (timeEntry >= time) {
                        break;
                    }

                    event = (EventType) entryValue;
                }

                return event;
            }

            // At exactly startTime, APP answers with the detector's snapshot. Every other category
            // needs an entry stamped at startTime, or the result is null.
            if (category2 == EventCategory.APP) {
                return this.getAppLocation();
            }
            Objects.requireNonNull(
                    (StateTracker) this.stateMap.get(category2));

            Map listeners = ((StateTracker) this.stateMap.get(category2)).stateHistory;

            // The long is boxed to Long for the lookup so it can match the Long keys.
            Object tmpvalue = listeners.get(time);
            return (EventType) tmpvalue;
        }
        android.support.v4.media.session.FlpLog.debug("Couldn't get state by abnormal time input");
        return null;
    }

    /**
     * Example: startTime 1000 and a first fix at 4500 give 3500. A session with no fix yet gives
     * -1.
     */
    public final long getTimeToFirstFix() {
        if (this.hasFix()) {
            HashMap stateMap = this.stateMap;
            Objects.requireNonNull((StateTracker) stateMap.get(EventCategory.GPS_FIX));

            long firstFixTime =
                    ((GpsFixState) stateMap.get(EventCategory.GPS_FIX)).firstFixTime;

            return firstFixTime - this.startTime;
        }
        return -1L;
    }

    /**
     * Puts a new tracker in place for each category, replacing any old ones. Only a non-reset
     * session sets active and startTime and ticks every tracker at startTime. Categories
     * without a tracker are skipped.
     */
    public final void initialize(long time, AppStateListener listener) {
        // Fresh trackers replace the earlier ones, so calling initialize again discards every
        // history recorded so far.
        GpsFixState gpsFix = new GpsFixState();

        gpsFix.satelliteCount = 0;
        // -1 marks that no first fix has happened yet. getFixTime, hasFix and getTimeToFirstFix
        // all test for it.
        gpsFix.firstFixTime = -1L;
        gpsFix.firstFixDelay = -1L;
        // getLostDuration adds any running LOST stretch on top of this accumulated total.
        gpsFix.accumulatedTime = 0L;
        gpsFix.lastGpsTime = 0L;
        gpsFix.initTime = 0L;

        this.stateMap.put(EventCategory.GPS_FIX, gpsFix);

        SpeedState speedState = new SpeedState();

        speedState.currentSpeedRange =
                app.state.SpeedState.UNKNOWN;

        this.stateMap.put(EventCategory.SPEED, speedState);

        this.stateMap.put(
                EventCategory.SCREEN,
                new DeviceEnvironmentState(3)
        );

        SatelliteState satelliteState = new SatelliteState();

        this.stateMap.put(
                EventCategory.SATELLITE,
                satelliteState
        );

        AppStateDetector appState =
                new AppStateDetector(listener);

        this.stateMap.put(EventCategory.APP, appState);

        DeviceEnvironmentState folderState =
                new DeviceEnvironmentState(1);

        this.stateMap.put(EventCategory.FOLDER, folderState);

        DeviceEnvironmentState batteryState =
                new DeviceEnvironmentState(0);

        this.stateMap.put(EventCategory.BATTERY, batteryState);

        DeviceEnvironmentState uiModeState =
                new DeviceEnvironmentState(4);

        this.stateMap.put(EventCategory.UI_MODE, uiModeState);

        DeviceEnvironmentState resetState =
                new DeviceEnvironmentState(2);

        this.stateMap.put(EventCategory.RESET, resetState);

        NoiseState noiseState = new NoiseState();
        noiseState.noiseSamples = null;

        this.stateMap.put(EventCategory.NOISE, noiseState);

        JammerState jammerState = new JammerState();

        this.stateMap.put(EventCategory.JAMMER, jammerState);

        if (!this.reset) {
            this.active = true;
            this.startTime = time;

            // Each installed tracker receives onTick with the new startTime, in EventCategory
            // declaration order.
            for (EventCategory category : EventCategory.values()) {
                StateTracker tracker = (StateTracker) this.stateMap.get(category);
                if (tracker != null) tracker.onTick(this.startTime);
            }
        }
    }

    /**
     * Returns true only when some GPS_FIX history value and some SPEED history value pass their
     * RequestFilter tests, the session is not reset, and the APP detector reports
     * navigationRunning. The checks stop at the first failure, in that order.
     */
    public final boolean hasValidFix() {

        // 1) GPS_FIX 조건 확인
        ConcurrentSkipListMap gpsFixMap =
                (ConcurrentSkipListMap) getStateMap(EventCategory.GPS_FIX);

        boolean hasGpsFix =
                gpsFixMap.values()
                        .stream()
                        .anyMatch(
                                new RequestFilter(8)
                        );

        if (!hasGpsFix) {
            return false;
        }

        // 2) SPEED 조건 확인
        ConcurrentSkipListMap speedMap =
                (ConcurrentSkipListMap) getStateMap(EventCategory.SPEED);

        boolean hasSpeed =
                speedMap.values()
                        .stream()
                        .anyMatch(
                                new RequestFilter(9)
                        );

        if (!hasSpeed) {
            return false;
        }

        // 3) 리셋 상태면 false
        if (this.reset) {
            return false;
        }

        // 4) StateTracker 준비 여부 확인
        AppStateDetector appState =
                (AppStateDetector)
                        this.stateMap.get(EventCategory.APP);

        if (appState == null) {
            return false;
        }

        return appState.navigationRunning;
    }

    /**
     * Relies on the -1 first-fix marker that initialize sets.
     */
    public final boolean hasFix() {
        long fixTime = getFixTime();
        return fixTime != -1;
    }

    @Override
    public final String toString() {
        // totalDistance is divided by 1000 for the km figure, so 12340 prints as 12.34. Locale.US
        // keeps the decimal point independent of the device locale.
        double distance = (double) totalDistance / 1000;
        String distanceKm
                = String.format(Locale.US, "%.2f", distance); // in km
        final String NEWLINE = "\n";
        boolean hasFix = this.hasFix();

        ConcurrentSkipListMap map1 =
                (ConcurrentSkipListMap) getStateMap(
                        EventCategory.GPS_FIX
                );

        // Counts the GPS_FIX history values accepted by RequestFilter(4); the next line adds one
        // to that count for the printed section total.
        long lostSessionCount =
                map1.values()
                        .stream()
                        .filter(
                                new RequestFilter(4)
                        )
                        .count();
        lostSessionCount++;

        StringBuilder builder = new StringBuilder();

        long fixDuration = 0;

        // Fix time is the total duration minus the time to first fix minus the lost time; for
        // example, 60000 - 5000 - 10000 = 45000. Without a fix it stays 0, and the
        // time-to-first-fix line formats the -1 marker.
        if (hasFix) {
            long totalDuration = getDuration();
            long timeToFirstFix = getTimeToFirstFix();
            long lostDuration = getLostDuration();
            fixDuration = totalDuration - timeToFirstFix - lostDuration;
        }

        builder.append("Total distance      : ")
                .append(distanceKm).append(" km")
                .append(NEWLINE)
                .append("Total duration      : ")
                .append(TimeFormat.formatDuration(this.getDuration()))
                .append(" seconds")
                .append(NEWLINE)
                .append("Total fix duration  : ")
                .append(TimeFormat.formatDuration(fixDuration)).append(" seconds ")
                .append(NEWLINE)
                .append("Total lost duration : ")
                .append(TimeFormat.formatDuration(getLostDuration())).append(" seconds")
                .append(NEWLINE)
                .append("Total lost sections : ").append(lostSessionCount)
                .append(NEWLINE)
                .append("Time To First Fix   : ").append(TimeFormat.formatDuration(this.getTimeToFirstFix())).append(" seconds");
        return builder.toString();
    }

    /**
     * Returns true when every non-INIT satellite state recorded from startTime + startOffsetMillis
     * through referenceTime passes the predicate, and the state in force at referenceTime passes
     * too. Example: startTime 0, offset 100, entries {0:INIT, 50:X, 150:Y} and referenceTime 200
     * test only Y, twice.
     */
    public final boolean matchesSatelliteStates(Predicate predicate, long startOffsetMillis, long referenceTime) {
        Object last = null;
        // A referenceTime outside the session's start and end times is refused before any history
        // is read.
        if (referenceTime < startTime || referenceTime > endTime) {
            android.support.v4.media.session.FlpLog.info("GpsSession_FLP", "invalid referenceTime, return false");
            return false;
        }

        ConcurrentSkipListMap map = (ConcurrentSkipListMap) getStateMap(EventCategory.SATELLITE);

        for (Map.Entry entry : (Set<Map.Entry>) (map.entrySet())) {
            Long entryKey = (Long) entry.getKey();

            long eventTime = (long) entryKey;
            if (eventTime > referenceTime) break;
            SessionState entryValue = (SessionState) entry.getValue();
            last = entryValue;

            // INIT entries are never tested inside the loop, but they still become the last state,
            // which the final test sees. With no entries, the predicate receives null.
            if (last == SessionState.INIT) continue;

            if (eventTime >= startTime + startOffsetMillis) {
                if (!predicate.test(last)) return false;
            }
        }

        return predicate.test(last);
    }

    /**
     * When connectionType is below 2 the answer is always true. Otherwise time is an offset from
     * startTime, and the check looks for any earlier connectionTypeHistory entry that passes
     * RequestFilter(6); a null map gives false.
     */
    public final boolean hadNoDataConnection(long time) {
        if (connectionType < 2) {
            return true;
        }

        AbstractMap connectionTypes = connectionTypeHistory;

        if (connectionTypes == null) {
            return false;
        }

        Stream<Map.Entry> stream = connectionTypes.entrySet().stream();

        Stream<Map.Entry> timeFiltered =
                stream.filter(
                        new SessionTimeFilter(this, time)
                );

        Stream<Map.Entry> noDataFiltered =
                timeFiltered.filter(
                        new RequestFilter(6)
                );

        Optional<Map.Entry> match = noDataFiltered.findAny();

        return match.isPresent();
    }
}
