/*
 * Records GNSS sessions for diagnostics. Engine status changes open and close GpsSession objects
 * kept in a bounded deque, and callbacks for fixes, screen, battery, interval, mode, reset and
 * XTRA status write state changes and events into the open session through getCurrentSession and
 * setGnssState. When a session closes, its trackers are exited and shadow-recovery, driving and
 * long-TTFF checks build key-value maps for the big-data logger; the interference detectors are
 * then notified and dropped. getSessionReport, getSummaryLines and getNoteGpsHistoryText turn the
 * stored data into text, and checkExpiredData prunes old entries. initBindComplete supplies the
 * looper that session start needs to create detectors, and terminate quits that thread.
 */
package com.sec.location.nsflp2.manager;

import fusedlocation.state.AppStateDetector;
import fusedlocation.state.AppStateListener;
import fusedlocation.state.GpsFixState;
import fusedlocation.state.SatelliteState;

import android.content.Context;
import android.location.INSLocationCallback;
import android.location.Location;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;

import com.android.server.location.nsflp.ILocationRequestInfo;
import com.android.server.location.nsflp.LocationRequestInfo;

import app.brimevia.bigdata.BigdataLogger;
import app.brimevia.model.BigdataSink;
import app.brimevia.model.DeviceStatus;
import app.brimevia.model.LocationFeature;
import app.brimevia.model.LocationPolicy;
import app.brimevia.model.LogPrefs;
import app.brimevia.model.SessionEvent;
import app.brimevia.model.StateMapper;
import app.brimevia.model.StatusSingleton;
import app.brimevia.model.TimeFormat;
import app.collections.BoundedDeque;
import app.collections.BoundedLinkedList;
import app.collections.BoundedSkipListMap;
import app.control.EventDispatcher;
import app.control.LocationStatsCollector;
import app.control.LsiMessageHandler;
import app.control.TimePredicate;
import app.filter.ActionConsumer;
import app.filter.LongExtractor;
import app.filter.RequestFilter;
import app.log.CodeNames;
import app.log.SatSnapshot;
import app.log.FieldSelector;
import app.log.MapEntryWriter;
import app.log.NoiseDetector;
import app.log.TunnelRecoveryHandler;
import app.state.EventCategory;
import app.state.EventType;
import app.state.FixState;
import app.state.JammerState;
import app.state.NoiseState;
import app.state.SessionState;
import app.state.StateTracker;
import app.state.UiModeState;
import location.request.LocationRequestProxy;
import flp.state.FilterPredicate;
import flp.state.ServiceState;
import gnss.motion.history.MotionHistory;
import location.flp.LinePrinter;
import locationhelper.LocationHelper;
import session.GpsSession;
import session.GpsSessionConfig;
import session.MessageConsumer;
import session.RequestConsumer;
import session.SessionSnapshot;
import session2.TriggerSession;
import stats.SatelliteInfo;
import stats.SessionStats;
import xtra.IzatXtraStatsManager;
import xtra.TimedXtraManager;
import xtra.XtraManager;
import app.supl.SuplManagerBase;
import app.supl.SuplSession;

import java.text.DecimalFormat;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.PatternSyntaxException;

/**
 * The manager keeps its own mutable state in public fields and reaches the session only through
 * getCurrentSession. As a result, every callback that writes into a session has to check reset on
 * whatever session it gets back.
 */
public final class FusedRequestManager extends ManagerBase implements AppStateListener {
    public final BigdataSink bigdataSink;
    public TimedXtraManager timedXtra;
    public IzatXtraStatsManager xtraStats;
    /**
     * GpsSession objects are stored in start order, so peekLast is the newest and the report walks
     * them with descendingIterator. The deque is built with a bound of 1000.
     */
    public final BoundedDeque sessions = new BoundedDeque(1000);
    /**
     * Holds SessionSnapshot entries, as the report's cast shows. They are listed separately from
     * valid sessions and pruned by checkExpiredData with TimePredicate(11).
     */
    public final BoundedDeque invalidSessions = new BoundedDeque(1000);
    /**
     * A single shared instance returned by getCurrentSession and used by the open and terminate
     * paths when no open session exists. Writers must not treat it as a real session.
     */
    public final GpsSession emptySession = new GpsSession();
    /**
     * Copied into each new session's config as operationMode. A value of 3 is what
     * onGlpPositionModeChanged ignores, and it is also the mode that method later replaces in an
     * active session.
     */
    public int positionMode = 3;
    /**
     * Equals Integer.MAX_VALUE. A session whose gpsInterval still holds this value takes the next
     * interval directly, without recording a change.
     */
    public long glpInterval = 2147483647L;
    public boolean recoveringFlag = false;
    public ServiceState serviceState;
    public int maxSatelliteCount;
    public Looper looper;
    /**
     * Passed to each TunnelRecoveryHandler and NoiseDetector created when a session starts.
     */
    public final LsiMessageHandler lsiHandler = new LsiMessageHandler(this);
    public boolean ssrRecovering = false;
    public boolean atlCloseFormatSupported = false;
    /**
     * nmeaTimeout is never read or written in the methods shown here.
     */
    public long nmeaTimeout;
    /**
     * Lines describing the first descend interval of long-TTFF sessions. They are joined with
     * newlines by getSummaryLines.
     */
    public final BoundedLinkedList summaryLines = new BoundedLinkedList(100);
    public SuplManagerBase suplManager;
    public final LogPrefs logPrefs;
    /**
     * Written only by onGpsLocationChanged and compared against the next fix time to count
     * consecutive fixes.
     */
    public long lastGpsTime = 0;
    public int consecutiveFixCount = 0;
    /**
     * Its usedSv goes to the GPS_FIX tracker, and its snapshot is stored when the SATELLITE state
     * changes. onGpsLocationChanged allows it to be null.
     */
    public SatelliteInfo satelliteInfo;
    /**
     * GpsOperationRecord entries written by noteGpsOperation, with a bound of 30.
     */
    public final BoundedDeque noteGpsHistory = new BoundedDeque(30);
    /**
     * Its target is cast to INSLocationCallback for noteGpsOp calls. terminate skips the reset
     * note when this is null.
     */
    public final LsiMessageHandler lsiCallback;
    /**
     * Created and started by initBindComplete, quit by terminate.
     */
    public HandlerThread performanceThread;
    /**
     * Keyed by InterferenceType. Entries are added at session start only when a looper exists, and
     * both types are removed at session close.
     */
    public final ConcurrentHashMap interferenceDetectors = new ConcurrentHashMap();

    /**
     * Any stored value other than "support" leaves LocationHelper.izatSupported unchanged, because
     * this code only sets the flag to true.
     */
    public FusedRequestManager(Context context, BigdataLogger bigdataLogger, LsiMessageHandler lsi, Looper looper) {
        super(context, looper);
        this.bigdataSink = bigdataLogger;
        this.lsiCallback = lsi;
        this.logPrefs = LogPrefs.getInstance(context);
        if ("support".equals(logPrefs.readValue("izat_support"))) {
            LocationHelper.izatSupported = true;
        }
    }

    /**
     * what holds the SessionEvent ordinal. Message.obtain hands back a message whose arg1 is 0,
     * and it stays 0 when arg1 is null.
     */
    public static Message createMessage(SessionEvent sessionEvent, Object object, Integer arg1) {
        Message message = Message.obtain();
        message.what = sessionEvent.ordinal();
        message.obj = object;
        if (arg1 != null) {
            message.arg1 = arg1;
        }

        return message;
    }

    public final void arrangeInvalidSessions() {
        android.support.v4.media.session.FlpLog.info("GpsSessionManager_FLP", "arrangeInvalidSessions");
        // Each session accepted by RequestFilter(26) is passed to an EventDispatcher built with
        // code 8 and this manager. onLoggingStarted calls this right after expired data has been
        // pruned.
        sessions.stream().filter(new RequestFilter(26)).forEach(new EventDispatcher(8, this));
    }

    public final GpsSession getCurrentSession() {
        GpsSession last = (GpsSession) sessions.peekLast();
        // active is true while a session is still open: closing clears it, a start is refused
        // with "Already running" while it is set, and the report prints "-Activated" for it. Only
        // an open last session is returned; otherwise the shared emptySession comes back, never
        // null, and callers check reset before writing.
        if (last != null && last.active) {
            return last;
        }
        return emptySession;
    }

    @Override
    public final void checkExpiredData(long timeMs) {
        int removedCount = 0;
        Iterator<GpsSession> iterator = sessions.iterator();
        while (iterator.hasNext()) {
            GpsSession session = iterator.next();
            if (!session.reset && !session.active && timeMs - session.endTime >= 86400000L && sessions.remove(session)) {
                removedCount++;
            }
        }
        android.support.v4.media.session.FlpLog.debug("Total " + removedCount + " gps sessions expired and removed");

        // The other stores are pruned with their own TimePredicate codes against the same timeMs.
        // The SUPL and both XTRA managers may be null, and a null manager is skipped.
        BoundedDeque boundedDeque = this.invalidSessions;
        TimePredicate timePredicate = new TimePredicate(11, timeMs);
        boundedDeque.removeIf(timePredicate);
        SuplManagerBase suplManager = this.suplManager;
        if (suplManager != null) {
            suplManager.sessions.removeIf(new TimePredicate(4, timeMs));
        }
        XtraManager timedXtra = this.timedXtra;
        if (timedXtra != null) {
            timedXtra.sessions.removeIf(new TimePredicate(5, timeMs));
        }
        XtraManager xtraStats = this.xtraStats;
        if (xtraStats != null) {
            xtraStats.sessions.removeIf(new TimePredicate(5, timeMs));
        }
    }

    public final String getSummaryLines() {
        return String.join("\n", summaryLines);
    }

    public final String getNoteGpsHistoryText() {
        // The LinePrinter advances lineNumber as it writes records. When the final count is not a
        // multiple of 6, a closing newline is added; an empty history leaves the count at 0 and
        // produces an empty string.
        StringBuilder noteGpsHistoryText = new StringBuilder();
        AtomicInteger lineNumber = new AtomicInteger();
        this.noteGpsHistory.forEach(new LinePrinter(noteGpsHistoryText, lineNumber, 5));
        if (lineNumber.get() % 6 != 0) {
            noteGpsHistoryText.append("\n");
        }
        return noteGpsHistoryText.toString();
    }

    /**
     * Builds two sections: valid sessions newest first, one line each, capped at 100, and then
     * invalid snapshots newest first, three per line. The header total counts both stores in full.
     * For example, 2 valid and 1 invalid entry give "- Total 3 GNSS sessions".
     */
    public final String getSessionReport() {
        StringBuilder sessionReport = new StringBuilder();
        if (sessions.isEmpty() && invalidSessions.isEmpty()) {
            sessionReport.append("- No GNSS session\n");
        } else {
            // The total uses the full store sizes, while the "Valid" count below is the number of
            // lines actually printed, which can stop at 100.
            int validSessionCount = sessions.size();
            int totalSessionCount = invalidSessions.size() + validSessionCount;
            sessionReport.append("- Total ");
            sessionReport.append(totalSessionCount);
            sessionReport.append(" GNSS sessions\n");

            if (sessions.size() > 0) {
                StringBuilder validSessions = new StringBuilder();
                int sessionCount = 0;
                Iterator<GpsSession> iter = sessions.descendingIterator();
                while (iter.hasNext()) {
                    GpsSession session = iter.next();
                    validSessions.append(" #");
                    validSessions.append(++sessionCount);
                    validSessions.append(" ");

                    // Each session's fields are read while holding that session's monitor, so the
                    // whole line is built under one lock.
                    synchronized (session) {
                        StringBuilder sessionLine = new StringBuilder();

                        sessionLine.append("START(");
                        sessionLine.append(TimeFormat.format(session.startTime, "MM-dd.HH:mm:ss.SSS"));
                        sessionLine.append(") ");

                        if (session.crashed) {
                            sessionLine.append("[");
                            sessionLine.append("Crash");
                            sessionLine.append("] ");
                        }

                        if (session.jammed) {
                            // jammed is set by setGnssState when the JAMMER state is entered.
                            // requireNonNull throws if the session has no jammer tracker, which
                            // ends the whole report with an exception.
                            fusedlocation.state.JammerState jammerTracker = (fusedlocation.state.JammerState) session.stateMap.get(EventCategory.JAMMER);
                            Objects.requireNonNull(jammerTracker);
                            long durationMs;
                            if (jammerTracker.currentState == JammerState.JAMMER) {
                                // While the jammer state is still active, the open stretch since
                                // stateTime is added to the closed total. For example, stateTime
                                // 10000, now 15000 and totalJammedTime 3000 give 8000 ms. stateTime
                                // is read against elapsedRealtime here.
                                durationMs = SystemClock.elapsedRealtime() - jammerTracker.stateTime + jammerTracker.totalJammedTime;
                            } else {
                                durationMs = jammerTracker.totalJammedTime;
                            }
                            // The tag prints the enter count first, then the duration, for example
                            // "[Jammer(2,<duration>s)] ".
                            long enterCount = jammerTracker.jammerCount;

                            sessionLine.append("[");
                            sessionLine.append("Jammer(");
                            sessionLine.append(enterCount);
                            sessionLine.append(",");
                            sessionLine.append(TimeFormat.formatDuration(durationMs));
                            sessionLine.append("s)");
                            sessionLine.append("] ");
                        }

                        // A value of -1 means no NLP error time was recorded, so the bracket is
                        // left out.
                        if (session.maxNlpErrorTime != -1L) {
                            sessionLine.append("[NLP Error(");
                            sessionLine.append(TimeFormat.format(session.maxNlpErrorTime, "MM-dd.HH:mm:ss.SSS"));
                            sessionLine.append(",");
                            sessionLine.append(session.maxNlpErrorSource);
                            sessionLine.append(",");
                            sessionLine.append(session.maxNlpError);
                            sessionLine.append("m)] ");
                        }

                        if (session.endedByPsm) {
                            sessionLine.append("[END_BY_PSM] ");
                        }

                        AppStateDetector appState = (AppStateDetector) session.stateMap.get(EventCategory.APP);
                        Objects.requireNonNull(appState);
                        // The start label is the app state history entry keyed exactly at
                        // startTime. When there is none, "null" is printed.
                        EventType startState = (EventType) appState.stateHistory.get(session.startTime);
                        sessionLine.append("{");
                        sessionLine.append(startState == null ? "null" : startState.toString());
                        sessionLine.append("}");

                        if (session.events.size() > 0) {
                            // A size of exactly 100 is taken to mean a full event map, so "-MORE
                            // EVENT-" warns that older events may be missing.
                            if (session.events.size() == 100) {
                                sessionLine.append("-MORE EVENT-");
                            }

                            // Each entry becomes "-tag(+offset ms)". Strings are used as they are,
                            // request infos are wrapped in braces, and any other value type is
                            // logged and skipped.
                            for (Map.Entry entry : (Set<Map.Entry>) session.events.entrySet()) {
                                Long timestamp = (Long) entry.getKey();

                                Object value = entry.getValue();
                                String tag;
                                if (value instanceof String) {
                                    tag = (String) value;
                                } else if (value instanceof LocationRequestInfo) {
                                    tag = "{" + (ILocationRequestInfo) value + "}";
                                } else {
                                    if (!(value instanceof EventType)) {
                                        android.support.v4.media.session.FlpLog.warn("GpsSession_FLP", "Invalid object for event");
                                        continue;
                                    }
                                    EventType typedState = (EventType) value;
                                    tag = typedState.describe();
                                    // Satellite states other than NO_SATELLITE get a suffix with
                                    // visible, used, top-4 and top-6 values from the snapshot
                                    // stored under the same timestamp, or ".Invalid" when none was
                                    // stored.
                                    if (typedState instanceof SessionState && typedState != SessionState.NO_SATELLITE) {
                                        StateTracker satelliteTracker = (StateTracker) session.stateMap.get(EventCategory.SATELLITE);
                                        Objects.requireNonNull(satelliteTracker);
                                        SatelliteInfo satelliteInfo = (SatelliteInfo) ((SatelliteState) satelliteTracker).history.get(timestamp);
                                        if (satelliteInfo == null) {
                                            tag = tag + ".Invalid";
                                        } else {
                                            tag = tag + "." + satelliteInfo.visibleSv + "_" + satelliteInfo.usedSv + "_" + satelliteInfo.top4Avg + "_" + satelliteInfo.top6Avg;
                                        }
                                    } else if (typedState instanceof NoiseState && typedState != NoiseState.NOISE_OFF) {
                                        // Noise states other than NOISE_OFF are annotated from the
                                        // noise sample stored at the same timestamp. The tag is
                                        // left plain when no sample exists.
                                        StateTracker noiseTracker = (StateTracker) session.stateMap.get(EventCategory.NOISE);
                                        Objects.requireNonNull(noiseTracker);
                                        ConcurrentSkipListMap noiseStats = ((fusedlocation.state.NoiseState) noiseTracker).noiseSamples;
                                        SessionStats sessionStats = null;
                                        if (noiseStats != null) {
                                            sessionStats = (SessionStats) noiseStats.get(timestamp);
                                        }
                                        if (sessionStats != null) {
                                            // A period of one sample shows its level. Longer ones show
                                            // the five 0.1-wide bucket counts and the sample count.
                                            if (sessionStats.sampleCount == 1) {
                                                tag = tag + "." + sessionStats.lastLevel;
                                            } else {
                                                tag = tag + "." + sessionStats.under0_1 + "_" + sessionStats.under0_2 + "_" + sessionStats.under0_3 + "_" + sessionStats.under0_4 + "_" + sessionStats.under0_5 + "_" + sessionStats.sampleCount;
                                            }
                                        }
                                    } else if (typedState instanceof JammerState) {
                                        StateTracker jammerTracker = (StateTracker) session.stateMap.get(EventCategory.JAMMER);
                                        Objects.requireNonNull(jammerTracker);
                                        ConcurrentSkipListMap validEvents = ((fusedlocation.state.JammerState) jammerTracker).jammerOffLog;
                                        // A jammer event is printed only when jammerOffLog holds
                                        // TRUE at its timestamp; otherwise the event is skipped
                                        // completely. For JAMMER, the jammerOnLog detail is
                                        // appended directly and becomes "null" when missing.
                                        if (validEvents == null || !Boolean.TRUE.equals(validEvents.get(timestamp))) {
                                            continue;
                                        }
                                        if (typedState == JammerState.JAMMER) {
                                            StateTracker jammerDetailTracker = (StateTracker) session.stateMap.get(EventCategory.JAMMER);
                                            Objects.requireNonNull(jammerDetailTracker);
                                            ConcurrentSkipListMap details = ((fusedlocation.state.JammerState) jammerDetailTracker).jammerOnLog;
                                            String detail = null;
                                            if (details != null) {
                                                detail = (String) details.get(timestamp);
                                            }
                                            tag = tag + detail;
                                        }
                                    }
                                }

                                // Offsets are relative to the session start. For example, an event
                                // at 12500 in a session started at 10000 prints "(+2500ms)".
                                long relativeTime = timestamp.longValue() - session.startTime;
                                sessionLine.append("-");
                                sessionLine.append(tag);
                                sessionLine.append("(+");
                                sessionLine.append(relativeTime);
                                sessionLine.append("ms)");
                            }
                        }

                        sessionLine.append(session.active ? "-Activated" : "-END");
                        sessionLine.append("(+");
                        sessionLine.append(session.getDuration());
                        sessionLine.append("ms) ");

                        sessionLine.append("{d=");
                        // Distance is stored in metres and shown in kilometres with two decimals
                        // in Locale.US. For example, 12345.6 m prints "12.35".
                        sessionLine.append(String.format(Locale.US, "%.2f", new Object[]{Double.valueOf(session.totalDistance / 1000.0)}));
                        sessionLine.append(",ff=");
                        StateTracker gpsFixTracker = (StateTracker) session.stateMap.get(EventCategory.GPS_FIX);
                        // ff is the first-fix delay held by the GPS_FIX tracker, which is cast to
                        // GpsFixState.
                        sessionLine.append(TimeFormat.formatDuration(((GpsFixState) gpsFixTracker).firstFixDelay));
                        sessionLine.append(",f=");
                        // f is the time spent fixed, which is the duration minus the time to first
                        // fix minus the lost time. For example, 60000 - 5000 - 10000 gives 45000
                        // ms. It stays 0 when the session never had a fix.
                        long firstFixDuration = 0L;
                        if (session.hasFix()) {
                            firstFixDuration = session.getDuration() - session.getTimeToFirstFix() - session.getLostDuration();
                        }
                        sessionLine.append(TimeFormat.formatDuration(firstFixDuration));
                        sessionLine.append(",l=");
                        sessionLine.append(TimeFormat.formatDuration(session.getLostDuration()));
                        HashMap stateDurations = session.getSatelliteStateDurations();
                        // SessionState values that pass both filters append their share of
                        // stateDurations through MessageConsumer(0).
                        Arrays.stream(SessionState.values()).filter(new RequestFilter(7)).filter(new FilterPredicate(2, stateDurations)).forEach(new MessageConsumer(0, sessionLine, stateDurations));
                        sessionLine.append('}');
                        sessionLine.append("\n");
                        validSessions.append(sessionLine);

                        // Only the newest 100 sessions are printed. Older ones still count in the
                        // header total.
                        if (sessionCount == 100) {
                            android.support.v4.media.session.FlpLog.error("GpsSessionManager_FLP", "Only display the latest 100 sessions");
                            break;
                        }
                    }
                }

                sessionReport.append(" 1) Valid ");
                sessionReport.append(sessionCount);
                sessionReport.append(" sessions\n");
                sessionReport.append(validSessions);
            }

            // Invalid snapshots are all listed, with no cap. A newline follows every third entry
            // and one more ends the section, so a count that is a multiple of three ends with an
            // empty line.
            int invalidSessionCount = invalidSessions.size();
            if (invalidSessionCount > 0) {
                sessionReport.append(" 2) Invalid ");
                sessionReport.append(invalidSessionCount);
                sessionReport.append(" sessions\n");
                int invalidCount = 0;

                for (Iterator<SessionSnapshot> snapshots = invalidSessions.descendingIterator(); snapshots.hasNext(); ) {
                    SessionSnapshot snapshot = snapshots.next();
                    sessionReport.append(" #");
                    sessionReport.append(++invalidCount);
                    sessionReport.append("(");
                    CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", snapshot.startTime, sessionReport, ",+");
                    sessionReport.append(snapshot.endTime - snapshot.startTime);
                    sessionReport.append("ms) by {");
                    sessionReport.append(snapshot.appLocation);
                    sessionReport.append("}");

                    if (invalidCount % 3 == 0) {
                        sessionReport.append("\n");
                    }
                }
                sessionReport.append("\n");
            }
        }

        return sessionReport.toString();
    }

    public final boolean hasSummaryLines() {
        return !summaryLines.isEmpty();
    }

    public final boolean hasNoteGpsHistory() {
        return !noteGpsHistory.isEmpty();
    }

    public final void noteGpsOperation(int operation, ILocationRequestInfo requestInfo) {
        // Operation 3 is sent as noteGpsOp(3, -1), without needing requestInfo. Any other
        // operation needs requestInfo for its uid and is dropped with an error log when
        // requestInfo is null.
        LsiMessageHandler lsiCallback = this.lsiCallback;
        if (operation == 3) {
            android.support.v4.media.session.FlpLog.info("DataProvider_FLP", "noteResetGps");
            INSLocationCallback callback = (INSLocationCallback) lsiCallback.target;
            if (callback != null) {
                try {
                    callback.noteGpsOp(3, -1);
                } catch (RemoteException e) {
                    android.support.v4.media.session.FlpLog.error("DataProvider_FLP", "noteResetGps, " + e);
                }
            }
        } else if (requestInfo == null) {
            android.support.v4.media.session.FlpLog.error("DataProvider_FLP", "noteGpsOperation, requestInfo is null, return");
        } else {
            try {
                int uid = requestInfo.getUid();
                INSLocationCallback callback = (INSLocationCallback) lsiCallback.target;
                if (callback != null) {
                    callback.noteGpsOp(operation, uid);
                }
            } catch (RemoteException e) {
                android.support.v4.media.session.FlpLog.error("DataProvider_FLP", "noteGpsOperation, " + e);
            } catch (NoSuchMethodError e) {
                android.support.v4.media.session.FlpLog.error("DataProvider_FLP",
                        "noteGpsOperation, Not support the new API for batteryStats");
                LocationHelper.sensorEnabled = false;
            }
        }

        // The operation history uses elapsed realtime and keeps the latest 30 entries. It is recorded
        // whether or not a callback exists. A non-reset operation with null requestInfo records
        // nothing.
        long elapsedTimeMs = SystemClock.elapsedRealtime();
        if (operation == 3) {
            noteGpsHistory.add(new GpsOperationRecord(elapsedTimeMs, operation, -1));
        } else if (requestInfo != null) {
            int uid = requestInfo.getUid();
            noteGpsHistory.add(new GpsOperationRecord(elapsedTimeMs, operation, uid));
        }
    }

    @Override
    public final void initBindComplete(long currentTimeMillis) {
        // The looper obtained here is what onEngineStatusChanged needs to create detectors.
        // HandlerThread.getLooper waits until the started thread has prepared its looper.
        // terminate quits this thread.
        this.performanceThread = new HandlerThread("PerformanceDetectorThread");
        this.performanceThread.start();
        this.looper = this.performanceThread.getLooper();
    }

    public final void handleXtraStatus(long currentTimeMillis, Bundle data) {
        // The stats manager is created lazily on the first status call.
        if (this.xtraStats == null) {
            this.xtraStats = new IzatXtraStatsManager(super.mAppContext);
        }
        // Support is saved only once, under izat_support, so the constructor can restore
        // izatSupported on the next start. That call returns without processing a download
        // status.
        if (data.getBoolean("Supported", false) && !LocationHelper.izatSupported) {
            this.logPrefs.writeValue("izat_support", "support");
            LocationHelper.izatSupported = true;
            return;
        }
        String status = data.getString("LastDownloadStatus");
        // Statuses outside xtraStats.downloadStatuses are only logged. While ssrRecovering is set,
        // which onDetectSilentReset does, valid statuses are ignored as well.
        if (status == null || !this.xtraStats.downloadStatuses.contains(status)) {
            android.support.v4.media.session.FlpLog.warn("GpsSessionManager_FLP",
                    "not supported izatXtra status=" + status);
        } else if (this.ssrRecovering) {
            android.support.v4.media.session.FlpLog.warn("GpsSessionManager_FLP",
                    "Ignored izatXtra status=" + status + " by ssr");
        } else {
            // When a status maps to an event, that event is added to the open session at the call
            // time.
            EventType event = this.xtraStats.handleXtraEvent(currentTimeMillis, status);
            if (event != null) {
                GpsSession session = this.getCurrentSession();
                if (!session.reset) {
                    session.events.putBounded(currentTimeMillis, event);
                }
            }
        }
    }

    public final void setGnssState(EventCategory eventCategory, long currentTimeMillis, Integer... params) {
        // A change is detected by the category's tracker. On a change, every tracker in the
        // session is told the previous and new state, category-specific actions follow, and then
        // the detectors accepted by RequestFilter(27) are notified.
        GpsSession session = this.getCurrentSession();
        if (session.reset) {
            android.support.v4.media.session.FlpLog.debug("Failed to set gnss state");
            return;
        }
        EventType prevState = session.getState(eventCategory);
        HashMap stateMap = session.stateMap;
        long duration = -1L;

        if (!session.reset) {
            StateTracker tracker = (StateTracker) stateMap.get(eventCategory);
            if (tracker == null) {
                android.support.v4.media.session.FlpLog.warn("GpsSession_FLP",
                        "Not support type in current status, type="
                                + eventCategory);

            } else {
                // A positive return value is treated as a state change. The value is also used
                // below as the key for the satellite snapshot.
                duration = tracker.computeStateDuration(currentTimeMillis, params);
                Long eventTimeMillis = tracker.stateTime;
                Objects.requireNonNull(eventTimeMillis);

                if (duration > 0L) {
                    EventType newState = tracker.currentState;
                    android.support.v4.media.session.FlpLog.info("GpsSession_FLP",
                            "State[" + eventCategory + "] is changed to " + newState);

                    // Only ongoing states go into events, keyed by the tracker's stateTime rather
                    // than the call time, so report offsets reflect when the state began.
                    if (newState.isOngoing()) {
                        session.events.putBounded(eventTimeMillis, newState);
                    }
                } else {
                    android.support.v4.media.session.FlpLog.debug("State[" + eventCategory + "] is not changed");
                }
            }
        }

        if (duration > 0L) {
            EventType currentState = session.getState(eventCategory);
            // This runs only after the tracker has moved, so getState here returns the new state
            // and prevState still holds the old one.
            stateMap.values().forEach(new RequestConsumer(currentTimeMillis, eventCategory, prevState, currentState));

            if (eventCategory == EventCategory.GPS_FIX) {
                // On a TRACKING to LOST change, a message with what 99 is scheduled for 60 s after
                // the detector's last fix. For example, lastFixTime 100000 and now 130000 give a
                // delay of 30000 ms, and obj becomes 95000. Handler treats a negative delay as
                // zero.
                if (currentState == FixState.LOST && prevState == FixState.TRACKING) {
                    NoiseDetector rfNoiseDetector = (NoiseDetector) this.interferenceDetectors.get(InterferenceType.RF_NOISE);
                    if (rfNoiseDetector != null) {
                        rfNoiseDetector.hasPendingCheck = true;

                        final long time = rfNoiseDetector.lastFixTime + 60 * 1000 - currentTimeMillis;
                        android.support.v4.media.session.FlpLog.warn("RfNoiseDetector_FLP", "Start lost monitoring, checkTime=" + time);
                        Message msg = Message.obtain();
                        msg.what = 99;
                        msg.obj = rfNoiseDetector.lastFixTime - 5 * 1000;
                        rfNoiseDetector.sendMessageDelayed(msg, time);
                    }
                }
            } else if (eventCategory == EventCategory.SATELLITE) {
                SatelliteState satelliteState = (SatelliteState) stateMap.get(EventCategory.SATELLITE);
                satelliteState.history.putBounded(duration, this.satelliteInfo.snapshot());
            } else if (eventCategory == EventCategory.JAMMER && currentState == JammerState.JAMMER) {
                // jammed is what makes the report print the Jammer bracket for this session.
                session.jammed = true;
            }

            this.interferenceDetectors.values().stream().filter(new RequestFilter(27)).forEach(new SessionStateConsumer(this, currentState, eventCategory));
        }
    }

    @Override
    public final void onBatteryStateChanged(long timeMs, int state) {
        // The battery state integer is passed to the BATTERY tracker as its only parameter.
        setGnssState(EventCategory.BATTERY, timeMs, state);
    }

    @Override
    public final void onDetectSilentReset(long timeStamp, boolean detected) {
        GpsSession session = getCurrentSession();
        if (session.reset) {
            return;
        }
        if (detected) {
            android.support.v4.media.session.FlpLog.info("GpsSessionManager_FLP",
                    "Engine state is reset from ssr");
            this.ssrRecovering = true;
            setGnssState(EventCategory.RESET, timeStamp, 1);
            session = getCurrentSession();
            if (!session.reset) {
                // The session is fetched again after the RESET state is recorded. crashed is
                // what prints "[Crash]" in the report for this session.
                session.crashed = true;
            }
        } else {
            setGnssState(EventCategory.RESET, timeStamp, 0);
        }
    }

    @Override
    public final void onEngineStatusChanged(long currentTimeMillis, boolean running) {
        InterferenceType rfType = InterferenceType.RF_NOISE;
        InterferenceType tunnelType = InterferenceType.TUNNEL_RECORY;
        if (!running) {
            android.support.v4.media.session.FlpLog.info("GpsSessionManager_FLP", "closeGnssSession " + currentTimeMillis);
            GpsSession session = this.getCurrentSession();
            if (!session.reset) {
                // With active cleared here, getCurrentSession returns emptySession from now on, so
                // later callbacks no longer write into this session.
                session.active = false;
                session.endTime = currentTimeMillis;
                EventCategory[] eventCategoryArray = EventCategory.values();

                int i = 0;
                int length = eventCategoryArray.length;
                HashMap stateMap = session.stateMap;
                // Every category's tracker, where present, is exited at the same endTime. This
                // closes open state durations before the checks below read them.
                while (i < length) {
                    StateTracker stateTracker = (StateTracker) stateMap.get(eventCategoryArray[i]);
                    if (stateTracker != null) {
                        stateTracker.onStateExited(session.endTime);
                    }
                    i++;
                }

                MotionHistory jammerWindow = session.jammerWindow;
                // The final interval is recorded and the recorder is dropped. The intervals map is
                // read again later for the long-TTFF summary line.
                jammerWindow.recordInterval();
                jammerWindow.recorder = null;

                android.support.v4.media.session.FlpLog.info("GpsSession_FLP", session.toString());
                if (this.suplManager != null) {
                    this.suplManager.checkTimeout(currentTimeMillis);
                }

                // Restore the weekly shadow recovery history from preferences
                Context context = mAppContext;
                LocationStatsCollector locationStatsCollector = new LocationStatsCollector();
                LogPrefs statsPrefs = LogPrefs.getInstance(context);
                locationStatsCollector.current = statsPrefs;
                CopyOnWriteArraySet<String> emptyHistory = new CopyOnWriteArraySet<>();
                // Stored lines have the form "day,total,detected", split with limit 3. For
                // example, "12,5,1" becomes a SatSnapshot of 12, 5 and 1. Lines that fail to parse
                // are logged and skipped.
                HashSet storedHistory = LogPrefs.pruneExpiredLogs(statsPrefs.prefs.getStringSet("weeklyHistory", emptyHistory));
                TreeSet restoredSummaries = new TreeSet<>();
                for (String line : (HashSet<String>) storedHistory) {
                    try {
                        String[] parts = line.split(",", 3);
                        Long day = Long.valueOf(parts[0]);
                        Integer total = Integer.valueOf(parts[1]);
                        Integer detected = Integer.valueOf(parts[2]);
                        restoredSummaries.add(new SatSnapshot(day, total, detected));
                    } catch (PatternSyntaxException | NumberFormatException e) {
                        android.support.v4.media.session.FlpLog.error("ShadowRecoveryDetector_FLP",
                                "failed to convert string to DailySummary objectdue to " + e);
                    }
                }
                android.support.v4.media.session.FlpLog.info("ShadowRecoveryDetector_FLP",
                        "restored " + restoredSummaries.size() + " daily summary");
                locationStatsCollector.store = restoredSummaries;

                long sessionStart = session.startTime;
                android.support.v4.media.session.FlpLog.debug("checkShadowRecovery of session "
                        + TimeFormat.format(sessionStart, "MM-dd.HH:mm:ss.SSS"));
                // The shadow check only runs when a data connection existed, the session lasted at
                // least 20000 ms, and the app interval is no more than
                // LocationPolicy.MIN_INTERVAL_MS.
                boolean noDataConnection = session.hadNoDataConnection(currentTimeMillis - sessionStart);
                BigdataSink bigdataSink = this.bigdataSink;
                if (noDataConnection) {
                    android.support.v4.media.session.FlpLog.debug("No data connected at all, return");
                } else if (session.getDuration() < 20000L) {
                    android.support.v4.media.session.FlpLog.debug("session duration(" + session.getDuration()
                            + "ms) shorter then DETECTION_THRESHOLD(20000ms), return");
                } else {
                    LocationRequestProxy appRequest = session.getAppLocation();
                    if (appRequest.delegate.getInterval() > LocationPolicy.MIN_INTERVAL_MS) {
                        android.support.v4.media.session.FlpLog.debug("interval(" + appRequest.delegate.getInterval() + ") is not for tracking, return");
                    } else {
                        // The latest record's totalCount grows, and history is saved before the
                        // shadow conditions are tested. A qualifying session therefore counts
                        // toward the total even when no shadow is found.
                        locationStatsCollector.getLatestRecord().totalCount++;
                        TreeSet summaries = (TreeSet) locationStatsCollector.store;
                        HashSet historyLines = new HashSet<>();
                        for (SatSnapshot summary : (TreeSet<SatSnapshot>) summaries) {
                            historyLines.add(summary.toString());
                        }
                        LogPrefs historyPrefs = (LogPrefs) locationStatsCollector.current;
                        historyPrefs.saveLogs("weeklyHistory", historyLines);
                        // The satellite states accepted by RequestFilter(13) must hold from offset
                        // 0 up to 5000 ms after the start; otherwise the check ends here.
                        if (!session.matchesSatelliteStates(new RequestFilter(13), 0L, sessionStart + 5 * 1000)) {
                            android.support.v4.media.session.FlpLog.debug("initial shadow duration is shorter then MINIMUM_SHADOW_DURATION, return");
                        } else {
                            // The reference time is 20000 ms after the open-sky time. For example,
                            // open sky at 50000 gives 70000. The session must last until then, and
                            // the RequestFilter(12) states must hold from the open-sky offset up
                            // to that time.
                            long openSkyTime = LocationStatsCollector.findOpenSkyTime(session);
                            long disCheck = openSkyTime + 20000L;
                            if (session.endTime >= disCheck) {
                                if (!session.matchesSatelliteStates(new RequestFilter(12), openSkyTime - sessionStart, disCheck)) {
                                    android.support.v4.media.session.FlpLog.debug("opensky condition hadn't last until reference time");
                                } else {
                                    long fixTime = session.getFixTime();
                                    // A fixTime of -1 means no fix. A fix before the reference
                                    // time counts as a normal recovery and is only logged.
                                    if (fixTime != -1L && fixTime < disCheck) {
                                        StringBuilder fixedBuilder = new StringBuilder("entered opensky area at (");
                                        CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", openSkyTime, fixedBuilder, ") and fixed (");
                                        android.support.v4.media.session.FlpLog.debug(fixedBuilder.append(TimeFormat.format(session.getFixTime(),
                                                "MM-dd.HH:mm:ss.SSS")).append(") before referenceTime(")
                                                .append(TimeFormat.format(disCheck, "MM-dd.HH:mm:ss.SSS")).append(")").toString());
                                    } else {
                                        // Open sky was reached but no fix arrived before the reference time
                                        StringBuilder overBuilder = new StringBuilder("shadow recovery detected!!\n : entered opensky area at (");
                                        CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", openSkyTime, overBuilder, ")   and failed to fix (");
                                        android.support.v4.media.session.FlpLog.error("ShadowRecoveryDetector_FLP",
                                                overBuilder.append(TimeFormat.format(session.getFixTime(), "MM-dd.HH:mm:ss.SSS"))
                                                .append(")   before referenceTime(")
                                                .append(TimeFormat.format(disCheck, "MM-dd.HH:mm:ss.SSS")).append(")").toString());

                                        // The detected count grows and the whole history is saved
                                        // again, so TT and DT below already include this session.
                                        locationStatsCollector.getLatestRecord().detectedCount++;
                                        HashSet updatedLines = new HashSet<>();
                                        for (SatSnapshot summary : (TreeSet<SatSnapshot>) summaries) {
                                            updatedLines.add(summary.toString());
                                        }
                                        historyPrefs.saveLogs("weeklyHistory", updatedLines);

                                        HashMap<String, String> shadowParams = new HashMap();
                                        // SHAD payload: fix flag, time to first fix (-1 without a
                                        // fix), duration, satellite time up to the fix or the end,
                                        // the app package and interval, the satellite and speed
                                        // states at the reference time, and data-source validity.
                                        long referenceTime = LocationStatsCollector.findOpenSkyTime(session) + 20000L;
                                        boolean hasFix = session.hasFix();
                                        long ttffValue = hasFix ? session.getTimeToFirstFix() : -1L;

                                        shadowParams.put("FIX", String.valueOf(hasFix));
                                        shadowParams.put("TTFF", String.valueOf(ttffValue));
                                        shadowParams.put("DUR", String.valueOf(session.getDuration()));
                                        shadowParams.put("OPEN", String.valueOf(session.getSatelliteTimeUntil(hasFix ? session.getFixTime() : session.endTime)));
                                        LocationRequestProxy shadowAppRequest = session.getAppLocation();

                                        shadowParams.put("PKG", shadowAppRequest.getPackageName());
                                        shadowParams.put("ITV", String.valueOf(shadowAppRequest.delegate.getInterval()));

                                        EventType satelliteAt = session.getStateAt(EventCategory.SATELLITE, referenceTime);
                                        shadowParams.put("SV", satelliteAt == null ? "invalid" : satelliteAt.toString());

                                        EventType speed = session.getStateAt(EventCategory.SPEED, referenceTime);
                                        shadowParams.put("SPD", speed == null ? "invalid" : speed.toString());
                                        int getModeAt = session.modeAt(referenceTime);
                                        // Bit 0 of the mode is read as XTRA and bit 1 as SUPL. For
                                        // example, 3 marks both as valid, while 2 marks only SUPL.
                                        boolean xtra = (getModeAt & 1) == 1;
                                        boolean supl = (getModeAt & 2) == 2;
                                        shadowParams.put("SUPL", supl ? "valid" : "invalid");
                                        shadowParams.put("XTRA", xtra ? "valid" : "invalid");

                                        // Sums the field picked by FieldSelector(true) and then by
                                        // FieldSelector(false) across all restored daily
                                        // summaries.
                                        shadowParams.put("TT", String.valueOf(summaries.stream().mapToInt(new FieldSelector(true)).sum()));
                                        shadowParams.put("DT", String.valueOf(summaries.stream().mapToInt(new FieldSelector(false)).sum()));
                                        LocationFeature feature1 = LocationFeature.SHAD;
                                        ((BigdataLogger) bigdataSink).recordLog(currentTimeMillis, feature1, shadowParams, null);
                                    }
                                }
                            }
                        }
                    }
                }

                // The driving report runs independently of the shadow check. BSSS is the session
                // tracker's maximum satellite count, or -1 when there is no tracker, and BSSB is
                // this manager's maxSatelliteCount.
                if (session.hasValidFix()) {
                    android.support.v4.media.session.FlpLog.debug("constructor");
                    int maxSatellites = this.maxSatelliteCount;
                    android.support.v4.media.session.FlpLog.debug("checkForDrivingSession, this is driving session");
                    HashMap<String, String> drivingData = new HashMap();
                    SatelliteState satelliteState = (SatelliteState) stateMap.get(EventCategory.SATELLITE);
                    drivingData.put("BSSS", String.valueOf(satelliteState != null ? satelliteState.maxSatellites : -1));
                    drivingData.put("BSSB", String.valueOf(maxSatellites));

                    // Only the single longest battery state is written, through MapEntryWriter(…,
                    // 0). Foldable devices do the same for FOLDER with code 1.
                    session.getStateDurations(session.startTime, session.endTime, EventCategory.BATTERY).entrySet().stream()
                            .max(Comparator.comparingLong(new LongExtractor(11)))
                            .ifPresent(new MapEntryWriter(drivingData, 0));

                    ConcurrentHashMap uiModeDurations = session.getStateDurations(session.startTime, session.endTime, EventCategory.UI_MODE);
                    // Car and DEX mode durations are added only when that UI mode occurred during
                    // the session.
                    Long carModeDuration = (Long) uiModeDurations.get(UiModeState.CAR);
                    if (carModeDuration != null) {
                        drivingData.put("TDOD", TimeFormat.formatDuration(carModeDuration));
                    }

                    Long dexModeDuration = (Long) uiModeDurations.get(UiModeState.DEX);
                    if (dexModeDuration != null) {
                        drivingData.put("DXMD", TimeFormat.formatDuration(dexModeDuration));
                    }

                    if (LocationHelper.foldable) {
                        session.getStateDurations(session.startTime, session.endTime, EventCategory.FOLDER).entrySet().stream()
                                .max(Comparator.comparingLong(new LongExtractor(11)))
                                .ifPresent(new MapEntryWriter(drivingData, 1));
                    }

                    LocationFeature feature = LocationFeature.DRIV;
                    ((BigdataLogger) bigdataSink).recordLog(currentTimeMillis, feature, drivingData, null);
                }

                final DeviceStatus deviceStatus = StatusSingleton.INSTANCE;
                if (android.support.v4.media.session.FlpLog.isLongTtff(session)) {
                    android.support.v4.media.session.FlpLog.info("GpsSessionManager_FLP", "This session has too long TTFF");

                    HashMap<String, String> adltParams = new HashMap();
                    // The ADLT report looks at the situation 20000 ms after the start. A ttff of
                    // -1 means no fix, so the satellite time is measured up to endTime instead.
                    long referenceTime = session.startTime + 20000L;
                    int logMode = deviceStatus.chipVendor;
                    long ttffTime = session.getTimeToFirstFix();
                    long fixTime;
                    if (ttffTime == -1L) {
                        fixTime = session.endTime;
                    } else {
                        fixTime = session.getFixTime();
                    }
                    EventType statAtRef = session.getStateAt(EventCategory.SATELLITE, referenceTime);

                    int suplDefaultStatus;
                    // Status 1 means the source was fresh at session start and 2 means it was not.
                    // The name of this default status is reported when no download was attempted.
                    if (session.suplValid) {
                        suplDefaultStatus = 1;
                    } else {
                        suplDefaultStatus = 2;
                    }

                    // SUPL result before the reference time: 3 = succeeded, 4 = failed, 0 = no attempt
                    List suplSessions = session.suplSessions;
                    String suplFailReason;
                    long suplTime;
                    if (suplSessions != null) {
                        suplTime = -1L;
                        String lastSuplReason = null;
                        int suplStatus = 0;
                        // The loop stops at the first session starting after the reference time. A
                        // success ends the loop with the position time as an offset; a failure
                        // keeps its reason and end offset. For example, a failure ending at +4000
                        // followed by a success with position at +9000 gives status 3 and suplTime
                        // 9000.
                        for (SuplSession next : (List<SuplSession>) suplSessions) {
                            if (next.startTime > referenceTime) {
                                break;
                            }
                            if (next.isSuccess()) {
                                suplTime = next.posTime - session.startTime;
                                suplStatus = 3;
                                break;
                            }
                            lastSuplReason = next.failureReason;
                            suplTime = next.endTime - session.startTime;
                            suplStatus = 4;
                        }
                        // SPRS is the default status name when nothing was attempted, the name of
                        // status 3 on success, and otherwise the last failure reason.
                        suplFailReason = suplStatus == 0 ? CodeNames.dataStatusName(suplDefaultStatus)
                                : suplStatus == 3 ? CodeNames.dataStatusName(suplStatus) : lastSuplReason;
                    } else {
                        suplFailReason = CodeNames.dataStatusName(suplDefaultStatus);
                        suplTime = -1L;
                    }

                    int xtraDefaultStatus;
                    if (session.xtraValid) {
                        xtraDefaultStatus = 1;
                    } else {
                        xtraDefaultStatus = 2;
                    }

                    List xtraSessions = session.xtraSessions;
                    long xtraTime = -1L;
                    String xtraFailReason;
                    if (xtraSessions != null) {
                        int xtraStatus = 0;
                        String lastXtraReason = null;
                        // XTRA follows the SUPL pattern, using isInjected, successTime, failTime
                        // and errorCode. xtraTime stays -1 when no attempt started before the
                        // reference time.
                        for (TriggerSession xtraSession : (List<TriggerSession>) xtraSessions) {
                            if (xtraSession.startTime > referenceTime) {
                                break;
                            }
                            if (xtraSession.isInjected()) {
                                xtraTime = xtraSession.successTime - session.startTime;
                                xtraStatus = 3;
                                break;
                            }
                            lastXtraReason = xtraSession.errorCode;
                            xtraTime = xtraSession.failTime - session.startTime;
                            xtraStatus = 4;
                        }
                        xtraFailReason = xtraStatus == 0 ? CodeNames.dataStatusName(xtraDefaultStatus)
                                : xtraStatus == 3 ? CodeNames.dataStatusName(xtraStatus) : lastXtraReason;
                    } else {
                        xtraFailReason = CodeNames.dataStatusName(xtraDefaultStatus);
                    }

                    // Chip vendor, chip info and region come from the shared DeviceStatus
                    // singleton.
                    adltParams.put("GCVN", StateMapper.vendorName(logMode));
                    adltParams.put("GCVI", deviceStatus.chipInfo);
                    adltParams.put("GCSV", deviceStatus.region);
                    adltParams.put("GNOM", String.valueOf(session.modeAt(referenceTime)));

                    int dataControl;
                    if (referenceTime < session.startTime) {
                        dataControl = 0;
                    } else {
                        AbstractMap dataStates = session.connectionTypeHistory;
                        // DDST starts at connectionType and takes the value of the last dataStates
                        // entry whose key is before the reference time. This relies on keys
                        // iterating in ascending order, because the loop stops at the first key at
                        // or after the reference time.
                        dataControl = session.connectionType;
                        if (dataStates != null) {
                            for (Map.Entry next3 : (Set<Map.Entry>) dataStates.entrySet()) {
                                if ((Long) next3.getKey() < referenceTime) {
                                    dataControl = (Integer) next3.getValue();
                                    continue;
                                }
                                break;
                            }
                        }
                    }
                    adltParams.put("DDST", String.valueOf(dataControl));

                    // SPST and XTST map the session-start freshness status. The outcome of the
                    // attempts is carried by SPRS and XTRS instead.
                    adltParams.put("SPST", String.valueOf(StateMapper.indexOf(suplDefaultStatus)));
                    adltParams.put("SPTT", String.valueOf(suplTime));
                    adltParams.put("SPRS", suplFailReason);

                    adltParams.put("XTST", String.valueOf(StateMapper.indexOf(xtraDefaultStatus)));
                    adltParams.put("XTTT", String.valueOf(xtraTime));
                    adltParams.put("XTRS", xtraFailReason);

                    // SVST is added only when a satellite state is known at the reference time,
                    // and then as its SessionState ordinal.
                    if (statAtRef != null) {
                        adltParams.put("SVST", String.valueOf(((SessionState) statAtRef).ordinal()));
                    }

                    adltParams.put("APIF", session.getAppLocation().getPackageName());

                    adltParams.put("TTFF", TimeFormat.formatDuration(ttffTime));
                    adltParams.put("OSDR", TimeFormat.formatDuration(session.getSatelliteTimeUntil(fixTime)));
                    adltParams.put("TTDR", TimeFormat.formatDuration(session.getDuration()));

                    LocationFeature featureTTFF = LocationFeature.ADLT;

                    // A LinkedHashMap keeps the keys in insertion order, so the string from
                    // toLogString lists them in this order. That string is passed as the fourth
                    // argument of recordLog.
                    AbstractMap fields = new LinkedHashMap<>();
                    fields.put("feature", "ADLT");
                    fields.put("ttff", adltParams.get("TTFF"));
                    fields.put("mode", adltParams.get("GNOM"));
                    fields.put("data", adltParams.get("DDST"));
                    fields.put("supl", adltParams.get("SPST"));
                    fields.put("supl_reason", adltParams.get("SPRS"));
                    fields.put("xtra", adltParams.get("XTST"));
                    fields.put("xtra_reason", adltParams.get("XTRS"));
                    fields.put("sv", adltParams.get("SVST"));
                    fields.put("time", TimeFormat.format(SystemClock.elapsedRealtime(), "MM-dd.HH:mm:ss.SSS"));
                    String result = TimeFormat.toLogString(fields);

                    ((BigdataLogger) bigdataSink).recordLog(currentTimeMillis, featureTTFF, adltParams, result);
                    // longTtffReported records that an ADLT report was sent for this session.
                    session.longTtffReported = true;
                }

                // For a long-TTFF session, the first descend interval of jammerWindow is added to
                // summaryLines, which keeps the latest 100 lines.
                if (session.longTtffReported) {
                    // recordInterval runs again on the same window before its intervals are read.
                    jammerWindow.recordInterval();
                    ConcurrentSkipListMap intervals = jammerWindow.intervals;
                    if (intervals != null) {
                        // The intervals map iterates in ascending key order, so findFirst gives
                        // the earliest interval. Its key and value are printed as start~end.
                        Optional first = intervals.entrySet().stream().findFirst();
                        if (first.isPresent()) {
                            StringBuilder intervalBuilder = new StringBuilder("Start(");
                            CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", session.startTime, intervalBuilder, "),First Descend(");
                            intervalBuilder.append(TimeFormat.format(((Long) ((Map.Entry) first.get()).getKey()).longValue(),
                                    "MM-dd.HH:mm:ss.SSS"));
                            intervalBuilder.append("~");
                            intervalBuilder.append(TimeFormat.format(((Long) ((Map.Entry) first.get()).getValue()).longValue(),
                                    "MM-dd.HH:mm:ss.SSS"));
                            intervalBuilder.append("),End(");
                            CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", session.endTime, intervalBuilder, "),TTFF(");
                            String finalIntervalData = intervalBuilder.append(session.getTimeToFirstFix()).append("ms)").toString();
                            this.summaryLines.add(finalIntervalData);
                        }
                    }
                }

                // Every detector receives ActionConsumer(1) first. Then both entries are removed,
                // so the next session start creates fresh ones.
                this.interferenceDetectors.values().forEach(new ActionConsumer(1));
                this.interferenceDetectors.remove(rfType);
                this.interferenceDetectors.remove(tunnelType);
                // The power-save check happens last, after all reports for this session are sent.
                if (this.onIsEnabledPowerSaveMode()) {
                    // endedByPsm prints "[END_BY_PSM]" for this session in the report.
                    session.endedByPsm = true;
                }
            }
        } else {
            // The open path reads peekLast directly. A newest session that is still active is
            // refused, and no detectors are created.
            GpsSession lastSession = (GpsSession) this.sessions.peekLast();
            if (lastSession == null) {
                lastSession = emptySession;
            }
            GpsSession newSession;
            if (lastSession != null && lastSession.active) {
                android.support.v4.media.session.FlpLog.error("GpsSessionManager_FLP", "Already running !!!!");
                newSession = null;
            } else {
                android.support.v4.media.session.FlpLog.info("GpsSessionManager_FLP", "addGnssSession " + currentTimeMillis);
                final GpsSessionConfig config = new GpsSessionConfig();
                // The new session's config carries this manager as its fixReport, together with
                // the interval, mode and data-source freshness at start.
                config.fixReport = this;

                boolean suplValid;
                SuplManagerBase suplManager = this.suplManager;
                long lastPosTime;
                // SUPL counts as valid when it produced a position within the last 1200000 ms
                // (20 min). For example, lastPosTime 100000 and now 1000000 gives 900000, so
                // suplValid is true.
                if (suplManager != null && (lastPosTime = suplManager.lastPosTime) > 0L
                        && currentTimeMillis - lastPosTime < 1200000L) {
                    suplValid = true;
                } else {
                    suplValid = false;
                }
                config.suplValid = suplValid;

                boolean xtraValid;
                TimedXtraManager timedXtra = this.timedXtra;
                if (timedXtra != null && timedXtra.lastXtraTime > 0L) {
                    DecimalFormat decimal = TimeFormat.decimalFormat;
                    // currentTimeMillis is an elapsed-realtime stamp here, so adding
                    // (System.currentTimeMillis() - elapsedRealtime()) turns it into wall-clock
                    // time before comparing with lastXtraTime. The window is 5760000 ms (96 min).
                    // For example, a wall time of 10_000_000 and lastXtraTime 5_000_000 give
                    // 5_000_000, which is under the limit, so xtraValid is true.
                    xtraValid = System.currentTimeMillis() - SystemClock.elapsedRealtime() + currentTimeMillis - timedXtra.lastXtraTime < 5760000L;
                } else {
                    xtraValid = false;
                }
                config.xtraValid = xtraValid;
                config.interval = this.glpInterval;
                config.operationMode = this.positionMode;
                // The connection type defaults to 0 when no ServiceState is available.
                int carrierMode = 0;
                if (this.serviceState != null) {
                    carrierMode = this.serviceState.getConnectionType();
                }
                config.connectionType = carrierMode;
                config.startTime = currentTimeMillis;
                newSession = new GpsSession(config);
                // Adding the session makes it the newest entry, and both getCurrentSession and the
                // next start check look at that entry.
                this.sessions.add(newSession);
            }

            if (newSession == null) {
                return;
            }

            // Detectors are created only after initBindComplete has supplied the looper. Any
            // entries left under the same keys are replaced.
            if (this.looper != null) {
                LsiMessageHandler handler = this.lsiHandler;
                this.interferenceDetectors.put(tunnelType, new TunnelRecoveryHandler(this.looper, handler));
                this.interferenceDetectors.put(rfType, new NoiseDetector(this.serviceState, this.looper, handler));
            }

            String mGnssPackage = newSession.getAppLocation().getPackageName();
            // Only detectors accepted by RequestFilter(22) are given the new session's app package
            // name.
            this.interferenceDetectors.values().stream().filter(new RequestFilter(22)).forEach(new MessageConsumer(3, this, mGnssPackage));
        }
    }

    @Override
    public final void onGlpIntervalChanged(long currentTimeMillis, int interval, boolean isEmergency) {
        // The interval is stored even for emergency requests, so the next session starts with it,
        // but an emergency change is never recorded in the current session, nor in the shared
        // empty session while none is open.
        this.glpInterval = interval;
        if (!isEmergency && !getCurrentSession().reset) {
            GpsSession currentSession = getCurrentSession();
            String msg = "INTERVAL." + interval;

            // The first interval after the default sentinel value replaces the sentinel without
            // creating history.
            if (currentSession.gpsInterval == 2147483647L) {
                android.support.v4.media.session.FlpLog.info("GpsSession_FLP", "Glp Interval was set as a default, so set");
                currentSession.gpsInterval = interval;
            }
            else if (currentSession.intervalHistory == null) {
                if (currentSession.gpsInterval == interval) {
                    android.support.v4.media.session.FlpLog.debug("Interval was not changed[" + interval + "] compared to init value");
                }
                else {
                    // The interval history is created only on the first real change. Each change
                    // is stored both in the map and as an "INTERVAL.<n>" event. For example, an
                    // initial 1000 followed by 1000 records nothing, while 500 creates the map.
                    currentSession.intervalHistory = new BoundedSkipListMap();
                    currentSession.intervalHistory.putBounded(currentTimeMillis, interval);
                    currentSession.events.putBounded(currentTimeMillis, msg);
                }
            }
            else {
                // Later values are compared with the newest history entry, not with gpsInterval,
                // so repeating the same interval records nothing.
                Map.Entry lastEntry = currentSession.intervalHistory.lastEntry();
                Objects.requireNonNull(lastEntry);
                long lastInterval = ((Integer) lastEntry.getValue()).intValue();
                if (lastInterval == interval) {
                    android.support.v4.media.session.FlpLog.debug("Already set the interval with " + interval);
                }
                else {
                    android.support.v4.media.session.FlpLog.info("GpsSession_FLP", "Interval was changed from " + lastInterval + " to " + interval);
                    currentSession.intervalHistory.putBounded(currentTimeMillis, interval);
                    currentSession.events.putBounded(currentTimeMillis, msg);
                }
            }
        }
    }

    @Override
    public final void onGlpPositionModeChanged(long currentTimeMillis, int positionMode) {
        // Mode 3 is still stored, so the next session starts with it, but it never changes the
        // open session.
        this.positionMode = positionMode;
        if (positionMode == 3) {
            android.support.v4.media.session.FlpLog.debug("Ignore message from stopNavigating");
            return;
        }

        GpsSession currentSession = getCurrentSession();
        // Only a session that started with mode 3 takes the new mode. For example, a session
        // opened at mode 3 that then receives mode 1 switches to 1; one opened at mode 1 keeps it.
        if (!currentSession.reset && currentSession.active && currentSession.operationMode == 3) {
            android.support.v4.media.session.FlpLog.info("GpsSessionManager_FLP", "Invalid operation mode is set to current session");
            currentSession.operationMode = positionMode;
        }
    }

    @Override
    public final void onGpsLocationChanged(long currentTimeMillis, Location location) {
        // The counter starts from 1 after a gap. For example, fixes at 1000, 2000 and 6000 give
        // counts 1, 2 and then 1, since 6000 - 2000 is 4000.
        GpsSession currentSession = getCurrentSession();
        if (!currentSession.reset) {
            // Fixes arriving within 3 seconds of each other count as consecutive
            if (currentTimeMillis - this.lastGpsTime < 3000L) {
                this.consecutiveFixCount = this.consecutiveFixCount + 1;
            }
            else {
                this.consecutiveFixCount = 1;
            }

            this.lastGpsTime = currentTimeMillis;
            // Detectors see the location before the GPS_FIX and SPEED states are updated from it.
            this.interferenceDetectors.values().forEach(new MessageConsumer(2, this, location));

            EventCategory eventCategory = EventCategory.GPS_FIX;
            int consecutiveCount = this.consecutiveFixCount;
            // GPS_FIX receives the consecutive fix count and the used satellite count, which is 0
            // when satelliteInfo is null.
            int satCount = satelliteInfo == null ? 0 : satelliteInfo.usedSv;
            setGnssState(eventCategory, currentTimeMillis, consecutiveCount, satCount);

            EventCategory eventCategory2 = EventCategory.SPEED;
            // The speed from TimeFormat.getSpeed is cut down to an int for the SPEED tracker.
            int speed = (int) TimeFormat.getSpeed(location);
            setGnssState(eventCategory2, currentTimeMillis, speed);

            Location lastLocation = currentSession.lastLocation;
            // Distance needs a previous location, so the first fix of a session only stores itself
            // as lastLocation.
            if (lastLocation != null) {
                float distance = location.distanceTo(lastLocation);
                currentSession.totalDistance += distance;

                LocationRequestProxy getappinfo = currentSession.getAppState();
                // Speed is converted from m/s to km/h. For example, 5 m/s is 18 km/h and falls
                // into the 15 to 45 bucket (bicycleCount).
                float speedKmh = location.getSpeed() * 3.6f;
                // Dummy app entries get no distance or speed counters. A speed of exactly 0 counts
                // as still, and values of 45 km/h or more count as vehicle.
                if (!getappinfo.isDummy) {
                    getappinfo.distance += distance;
                    if (speedKmh == 0.0f) {
                        getappinfo.stillCount++;
                    }
                    else if (speedKmh < 7.0f) {
                        getappinfo.walkCount++;
                    }
                    else if (speedKmh < 15.0f) {
                        getappinfo.runCount++;
                    }
                    else if (speedKmh < 45.0f) {
                        getappinfo.bicycleCount++;
                    }
                    else
                        getappinfo.vehicleCount++;
                }
            }

            currentSession.lastLocation = location;
        }
    }

    @Override
    public final void onLocationRequestUpdated(long currentTimeMillis, List list, RequestAction requestAction) {
        // The APP state changes only when some request in the list passes RequestFilter(28). It is
        // 1 when the fix state is FIRST_FIX, TRACKING or RECOVERED, and 0 otherwise.
        if (list.stream().anyMatch(new RequestFilter(28))) {
            GpsSession currentSession = getCurrentSession();
            if (!currentSession.reset) {
                FixState fixState = (FixState) currentSession.getState(EventCategory.GPS_FIX);
                boolean hasActiveFix = fixState instanceof FixState && (fixState == FixState.FIRST_FIX || fixState == FixState.TRACKING || fixState == FixState.RECOVERED);
                EventCategory eventCategory = EventCategory.APP;
                int n2 = hasActiveFix ? 1 : 0;
                setGnssState(eventCategory, currentTimeMillis, n2);
            }
        }
    }

    @Override
    public final void onLoggingStarted(long elapsed, boolean sessionActive) {
        // Expired entries are pruned before arrangeInvalidSessions runs over what remains.
        this.checkExpiredData(elapsed);
        this.arrangeInvalidSessions();
    }

    @Override
    public final void onScreenStateChanged(long currentTimeMillis, boolean on) {
        GpsSession currentSession = getCurrentSession();
        // Turning the screen on adds the time since the last screen change to lastUpdateTime. For
        // example, startTime 10000 and on at 25000 add 15000. Every change resets startTime.
        if (!currentSession.reset) {
            LocationRequestProxy getappinfo = currentSession.getAppState();
            if (!getappinfo.isDummy) {
                if (on) {
                    getappinfo.lastUpdateTime += (currentTimeMillis - getappinfo.startTime);
                }
                getappinfo.startTime = currentTimeMillis;
            }

            EventCategory eventCategory = EventCategory.SCREEN;
            int n2 = on ? 1 : 0;
            setGnssState(eventCategory, currentTimeMillis, n2);
        }
    }

    @Override
    public final void terminate(long currentTimeMillis) {
        // A reset operation is noted only when the newest session is not reset, a callback holder
        // exists and sensorEnabled is still set. The performance thread is quit afterwards in
        // every case.
        GpsSession session = (GpsSession) sessions.peekLast();
        if (session == null) {
            session = emptySession;
        }
        if (session != null && !session.reset && lsiCallback != null && LocationHelper.sensorEnabled) {
            noteGpsOperation(3, null);
        }
        performanceThread.quit();
    }
}
