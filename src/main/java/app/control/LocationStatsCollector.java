/*
 * Computes location and GNSS statistics for the range from endTime minus duration to endTime. It
 * reads session, setting, framework, device, engine and assert data from the managers that
 * ManagerRegistry.provider returns for a Context, and it passes parsed engine messages to a
 * GnssEngineManager. The Object fields store and current hold a different type for each role: a
 * context and a result for the collectors, a listener and a key set for the callback, a snapshot
 * set, two record lists for the history report, or a Linkable. The collecting constructors run at
 * once and leave their result in current. A range that would start below 0 throws
 * IllegalArgumentException.
 */
package app.control;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.android.server.location.nsflp.ILocationRequestInfo;
import com.sec.location.nsflp2.manager.AssertManager;
import com.sec.location.nsflp2.manager.DeviceManager;
import com.sec.location.nsflp2.manager.FrameworkManager;
import com.sec.location.nsflp2.manager.FusedRequestManager;
import com.sec.location.nsflp2.manager.GnssEngineManager;
import com.sec.location.nsflp2.manager.LocationLogEntry;
import com.sec.location.nsflp2.manager.ManagerProvider;
import com.sec.location.nsflp2.manager.ManagerRegistry;
import com.sec.location.nsflp2.manager.NonFrameworkManager;
import com.sec.location.nsflp2.manager.SettingManager;
import com.sec.location.nsflp2.manager.TimestampedState;
import app.collections.BoundedDeque;
import app.filter.LongExtractor;
import app.filter.MappingFunction;
import app.filter.NlpAccuracyEvaluator;
import app.filter.LocationEvaluator;
import app.filter.RangeFilter;
import app.filter.RequestFilter;
import app.filter.SumOperator;
import app.filter.SuplServerInfo;
import app.filter.ValueExtractor;
import app.location.collect.LongSummer;
import app.location.collect.MetricLongMapper;
import app.location.collect.MetricsAccumulator;
import app.log.SatSnapshot;
import app.brimevia.model.DeviceStatus;
import app.brimevia.model.LocationPolicy;
import app.brimevia.model.LogCategory;
import app.brimevia.model.StatusSingleton;
import app.brimevia.model.TimeFormat;
import app.state.EventCategory;
import app.state.EventType;
import app.state.FixState;
import app.state.FolderState;
import app.state.JammerState;
import app.state.ScreenState;
import app.state.SessionState;
import app.supl.SuplManagerBase;
import app.supl.SuplSession;
import assertion.AssertDetector;
import assertion.AssertLogEntry;
import assertion.AssertType;
import assertion.GnssAssertDetector;
import gnss.callback.GnssCallback;
import gnss.callback.SentenceListener;
import gnss2.GnssStats;
import gnss2.SessionCounters;
import link.Linkable;
import location.flp.LocationMode;
import location.request.LocationRequestProxy;
import locationhelper.LocationHelper;
import model.CountRecord;
import model.TimingRecord;
import session.GpsSession;
import session.SessionSnapshot;
import session2.AppInjectSession;
import session2.IzatDownloadSession;
import session2.TriggerSession;
import session2.XtraSession;
import usage.UsageTotals;
import xtra.QcXtraManager;
import xtra.XtraManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Each method casts store and current to the type its own role needs. Calling a method on an
 * instance set up for another role throws ClassCastException.
 */
public final class LocationStatsCollector implements GnssCallback
{
    /**
     * Holds one of four things: the Context during a collection, which later steps use to look up
     * managers again; the SentenceListener for onUpdate; the SatSnapshot TreeSet for
     * getLatestRecord; or the TimingRecord list for the history report.
     */
    public Object store;
    /**
     * Holds one of three things: the result of a collection (GnssStats, SessionCounters or the
     * CountRecord list); the key HashSet that matches reads; or the Linkable set by setOwner.
     */
    public Object current;

    /**
     * Runs collectPerformance at once and leaves its SessionCounters in current. Throws
     * IllegalArgumentException when duration exceeds endTime.
     */
    public LocationStatsCollector(Context context, long duration, long endTime, boolean phase) {
        collectPerformance(context, duration, endTime, phase);
    }

    /**
     * Runs collectByKind. Kind 3 gives performance counters, kind 4 gives the position mode
     * history lists, and any other value gives GnssStats. Each kind throws
     * IllegalArgumentException when duration exceeds endTime.
     */
    public LocationStatsCollector(Context context, long duration, long endTime, int kind) {
        collectByKind(context, duration, endTime, kind);
    }

    /**
     * Leaves store and current null, so they must be set to the types a method expects before that
     * method is called.
     */
    public LocationStatsCollector() {}

    /**
     * Answers from current, which must be a HashSet of accepted keys. The value argument is not
     * consulted, so a key matches whatever value comes with it.
     */
    @Override
    public boolean matches(String key, String value) {
        return ((HashSet) current).contains(key);
    }

    /**
     * Parses one engine message that has already been split into fields. msg[0] is the header; for
     * $BDMSG the next three fields are flow type, message type and content. Each recognised
     * message ends in one GnssEngineManager call made through store. Malformed or unknown input is
     * logged and dropped rather than thrown, and this includes every NumberFormatException.
     * Headers other than $BDMSG, $SRMSG and $CIMSG are ignored without a log.
     */
    @Override
    public void onUpdate(long ts, String[] msg) {

        // An empty array has no header to dispatch on, so it is logged as an error and dropped.
        if (msg.length < 1) {
            android.support.v4.media.session.FlpLog.error("QcomMsgHandler_FLP", "handleEngineMessage, unexpected engine msg so return");
            return;
        }

        String msgHeader = msg[0];
        boolean isBigdata = "$BDMSG".equals(msgHeader);
        // store must hold the listener, and each manager call below casts it to GnssEngineManager,
        // so it has to be one for any message that reaches a call.
        SentenceListener listener = (SentenceListener) store;

        if (isBigdata) {
            // Bigdata messages need a header, flow type, message type and content. Shorter ones
            // are dropped before any field is read.
            if (msg.length < 4) {
                android.support.v4.media.session.FlpLog.error("QcomMsgHandler_FLP", "handleEngineMessage, unexpected QC bigdata msg so return");
                return;
            }

            String flowType = msg[1];
            String msgType = msg[2];
            String msgContent =  msg[3];
            // The support flag is set on the first well-formed bigdata message, whatever its flow
            // type. Later messages only skip the log.
            if (!LocationHelper.reported) {
                android.support.v4.media.session.FlpLog.info("QcomMsgHandler_FLP", "Set to support QcBigdataMessage");
                LocationHelper.reported = true;
            }
            switch (flowType) {
                case "ENGI_MSG":
                    // Only the exact strings ON and OFF toggle the engine state. Anything else is
                    // joined as type/content and reported through onUpdateExceptionCatcher; type A
                    // with content B reports A/B.
                    if ("ON".equals(msgType) || "OFF".equals(msgType)) {
                        boolean bool = "ON".equals(msgType);
                        ((GnssEngineManager) listener).updateEngineEnabled(ts, bool, false);
                        return;
                    }
                    String packagedMsg = msgType + "/" + msgContent;
                    android.support.v4.media.session.FlpLog.warn("QcomMsgHandler_FLP", "Not used msg : " + packagedMsg);
                    ((GnssEngineManager) listener).onUpdateExceptionCatcher(ts, "GnssEngineManager", "handleBigdataMessage", packagedMsg, true);
                    return;
                // DATA_MSG and SUPL_MSG share the checks below. Only the first check, for FAIL
                // content, is limited to DATA_MSG, so a SUPL_MSG with FAIL content falls through
                // to the status string built at the end.
                case "DATA_MSG":
                case "SUPL_MSG":
                    if ("DATA_MSG".equals(flowType) && "FAIL".equals(msgContent)) {
                        ((GnssEngineManager) listener).onSuplMessageUpdated(ts, msgType, msgContent);
                        return;
                    }
                    // FQDN content is stored in the shared SuplServerInfo instance and is not
                    // passed to the manager.
                    if ("FQDN".equals(msgType)) {
                        SuplServerInfo.INSTANCE.fqdn = msgContent;
                        return;
                    }
                    // A status code is passed in the content slot with a null status. An empty or
                    // missing code is dropped.
                    if ("STATUSCODE".equals(msgType)) {
                        if (msgContent == null || msgContent.isEmpty()) {
                            android.support.v4.media.session.FlpLog.warn("QcomMsgHandler_FLP", "Invalid mark for STATUSCODE");
                            return;
                        }
                        ((GnssEngineManager) listener).onSuplMessageUpdated(ts, null, msgContent);
                        return;
                    }
                    // Any other type becomes the status, with an underscore and the content
                    // appended unless the content is PASS. Type A with PASS gives A; type A with
                    // FAIL gives A_FAIL.
                    String suplStatus = msgType;
                    if (!"PASS".equals(msgContent)) {
                        suplStatus = suplStatus + "_" + msgContent;
                    }
                    ((GnssEngineManager) listener).onSuplMessageUpdated(ts, suplStatus, null);
                    break;
                case "XO_MSG":
                    if ("TEMPERATURE".equals(msgType)) {
                        try {
                            // The parsed number is divided by ten before it is passed on, so
                            // content 253 becomes 25.3.
                            float temperature = Float.parseFloat(msgContent) / 10.0F;
                            ((GnssEngineManager) listener).updateXoTemperature(temperature);
                            return;
                        } catch (NumberFormatException e) {
                            android.support.v4.media.session.FlpLog.warn("QcomMsgHandler_FLP", "Failed to convert xo temperature error" + e.toString());
                            return;
                        }
                    }

                    // Frequency content is status/source, with an optional accuracy and an
                    // optional fourth field. At least two fields are needed, and accuracy defaults
                    // to -1.
                    if ("FREQUENCY".equals(msgType)) {
                        String[] parts = msgContent.split("/");
                        if (parts.length <= 1) {
                            android.support.v4.media.session.FlpLog.error("QcomMsgHandler_FLP", "wrong format xo frequency message");
                            return;
                        }

                        try {
                            // Every field is parsed before the frequency update, so a bad number
                            // in any field drops the whole message. When a fourth field parses,
                            // updateXoOutOfSpecData runs before updateXoFrequencyData. Content 1/2
                            // gives status 1, source 2 and accuracy -1.
                            int freqStatus = Integer.parseInt(parts[0]);
                            int freqSource = Integer.parseInt(parts[1]);
                            int accuracy = -1;
                            if (parts.length >= 3) {
                                accuracy = Integer.parseInt(parts[2]);
                            }

                            if (parts.length >= 4) {
                                int wpulse = Integer.parseInt(parts[3]);
                                ((GnssEngineManager) listener).updateXoOutOfSpecData(wpulse, ts);
                            }

                            ((GnssEngineManager) listener).updateXoFrequencyData(ts, freqStatus, freqSource, accuracy);
                            return;
                        } catch (NumberFormatException e) {
                            android.support.v4.media.session.FlpLog.warn("QcomMsgHandler_FLP", "Failed to convert xo frequency message " + e.toString());
                            return;
                        }
                    }

                    if ("CAL".equals(msgType)) {
                        // Only the first field is read. split drops trailing empty strings, so a
                        // length of 0 comes only from content made of slashes alone, such as /.
                        // Empty content yields one empty field, which fails to parse and is
                        // logged.
                        String[] parts = msgContent.split("/");
                        if (parts.length == 0) {
                            android.support.v4.media.session.FlpLog.error("QcomMsgHandler_FLP", "wrong format xo cal message");
                            return;
                        }

                        try {
                            int quality = Integer.parseInt(parts[0]);
                            ((GnssEngineManager) listener).updateXoFieldCalQuality(quality, ts);
                            return;
                        } catch (NumberFormatException e) {
                            android.support.v4.media.session.FlpLog.warn("QcomMsgHandler_FLP", "Failed to convert xo cal message " + e.toString());
                            return;
                        }
                    }

                    android.support.v4.media.session.FlpLog.warn("QcomMsgHandler_FLP", "handleXoMessage, invalid xo message type");
                    return;
                // For this flow type the message type field carries the format number passed to
                // loadFeatureFlags.
                case "FORMAT_MSG":
                    try {
                        int formatVersion = Integer.parseInt(msgType);
                        ((GnssEngineManager) listener).loadFeatureFlags(formatVersion);
                        return;
                    } catch (NumberFormatException e) {
                        android.support.v4.media.session.FlpLog.warn("QcomMsgHandler_FLP", "Failed to convert BDMSG format" + e);
                        return;
                    }
                // The jammer message type is passed through without parsing, and the content field
                // is not used.
                case "JAMMER_MSG":
                    ((GnssEngineManager) listener).updateJammerMessage(ts, msgType);
                    return;
                case "XTRA_MSG":
                    // The content is forwarded as the error text only for FAIL. Any other type is
                    // sent with a null second element.
                    String errorMessage = "FAIL".equals(msgType) ? msgContent : null;
                    ((GnssEngineManager) listener).onUpdateXtraStatus(ts, new String[] { msgType, errorMessage });
                    return;
                // Unknown flow types are logged and dropped.
                default:
                    android.support.v4.media.session.FlpLog.warn("QcomMsgHandler_FLP", "Invalid BDMSG header");
                    break;
            }

            return;
        }

        // msg[1] is parsed as an integer: 1 means a reset and any other integer means none. A
        // non-number is logged and dropped.
        if ("$SRMSG".equals(msgHeader)) {
            if (msg.length < 2) {
                android.support.v4.media.session.FlpLog.error("QcomMsgHandler_FLP", "handleEngineMessage, unexpected SRMSG so return");
                return;
            }

            try {
                boolean resetFlag = Integer.parseInt(msg[1]) == 1;
                ((GnssEngineManager) listener).updateSilentReset(ts, resetFlag);
            } catch (NumberFormatException exception) {
                android.support.v4.media.session.FlpLog.warn("QcomMsgHandler_FLP", "Failed to convert SRMSG, " + exception);
            }
            return;
        }

        // msg[1] is parsed as a float and passed on with the timestamp. A non-number is logged and
        // dropped.
        if ("$CIMSG".equals(msgHeader)) {
            if (msg.length < 2) {
                android.support.v4.media.session.FlpLog.error("QcomMsgHandler_FLP", "handleEngineMessage, unexpected CIMSG so return");
                return;
            }

            try {
                float noiseDb = Float.parseFloat(msg[1]);
                ((GnssEngineManager) listener).updateQcNoise(ts, noiseDb);
            } catch (NumberFormatException exception) {
                android.support.v4.media.session.FlpLog.warn("QcomMsgHandler_FLP", "Failed to convert CIMSG, " + exception);
            }
        }
    }

    /**
     * Returns the last element of the SatSnapshot TreeSet in store. First it adds a new
     * SatSnapshot stamped with the current wall-clock time and two zero arguments, when the set is
     * empty or the last element is stale. Which element counts as last depends on the set's
     * ordering, so the new snapshot comes back only if it sorts last.
     */
    public SatSnapshot getLatestRecord() {
        TreeSet treeSet = (TreeSet) this.store;

        // Start a new record when there is none or the latest one is older than a day
        if (treeSet.isEmpty() || System.currentTimeMillis() - ((SatSnapshot) treeSet.last()).timestamp > 86400000L) {
            treeSet.add(new SatSnapshot(System.currentTimeMillis(), 0, 0));
        }

        return (SatSnapshot) treeSet.last();
    }

    /**
     * Formats the rows of buildHistoryRows as one text line each, or returns a fixed line when
     * there are no rows. A row whose NT_ACT is STANDALONE, MS_BASED or MS_ASSISTED is printed in
     * the mode format. Every other row gets the request format, where PK_NAM and PK_VER are read
     * as the two accept counts.
     */
    public String buildHistoryReport() {
        StringBuilder sb = new StringBuilder();
        ArrayList<HashMap<String, String>> modeList = buildHistoryRows();
        if (modeList.isEmpty()) {
            return "- No position mode history\n";
        }

        for (HashMap<String, String> mode : modeList) {
            String action = mode.get("NT_ACT");
            // Each row must carry NT_ACT, so a record with a null label throws
            // NullPointerException here.
            Objects.requireNonNull(action);
            if (action.equals("STANDALONE") ||
                    action.equals("MS_BASED") ||
                    action.equals("MS_ASSISTED")) {
                sb.append("[").append(action).append("]");
                sb.append(" Session=").append(mode.get("BT_CNT"));
                sb.append(" / Runtime=").append(mode.get("PWR_CS"));
                sb.append(" / TopPkg=").append(mode.get("PK_NAM")).append("\n");
            } else {
                sb.append("[").append(action).append("]");
                sb.append(" Count=").append(mode.get("BT_CNT"));
                sb.append(" / Accept Provider Count=").append(mode.get("PK_NAM"));
                sb.append(" / Accept No Provider Count=").append(mode.get("PK_VER"));
                // PWR_CS exists only when buildHistoryRows saw more than three timing records, and
                // then it is appended as the total record count.
                if (mode.containsKey("PWR_CS")) {
                    sb.append("/ Total Logs Count=")
                            .append(mode.get("PWR_CS"));
                }

                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Turns the two lists from a kind 4 collection into string maps. current must hold the
     * CountRecord list and store the TimingRecord list. Mode rows come first, in list order,
     * followed by at most three timing rows picked by ascending LongExtractor(7) key. The same
     * keys mean different things in each row kind: in timing rows BT_CNT is the request count,
     * PK_NAM and PK_VER are the two accept counts, and PWR_CS is the total number of timing
     * records.
     */
    public ArrayList buildHistoryRows() {
        ArrayList<HashMap<String, String>> resultLogList = new ArrayList<>();

        for (CountRecord entry : (List<CountRecord>) this.current) {
            HashMap<String, String> modeMap = new HashMap<>();
            // entry.mode is used as an index into modeValues(3), so it must fall inside that
            // array. collectByKind fills it from the first three LocationPolicy.PRIORITY_ORDER
            // values.
            modeMap.put("NT_ACT", LocationPolicy.modeName(LocationPolicy.modeValues(3)[entry.mode]));
            modeMap.put("BT_CNT", String.valueOf(entry.sessionCount));
            modeMap.put("PWR_CS", TimeFormat.formatDuration(entry.runtime));
            modeMap.put("PK_NAM", entry.topPackage);
            resultLogList.add(modeMap);
        }

        ArrayList<TimingRecord> timingList = (ArrayList<TimingRecord>) this.store;
        // The total is taken before the limit, so PWR_CS reports all records. With five records,
        // three rows are added and each has PWR_CS 5; with three or fewer records, no row has
        // PWR_CS.
        int totalCount = timingList.size();
        for (Object item : (List<Object>) (List) timingList.stream()
                .sorted(Comparator.comparingLong(new LongExtractor(7)))
                .limit(3L).collect(Collectors.toList())) {
            TimingRecord record = (TimingRecord) item;
            HashMap<String, String> recordMap = new HashMap<>();
            recordMap.put("NT_ACT", record.label);
            recordMap.put("BT_CNT", String.valueOf(record.requestCount));
            recordMap.put("PK_NAM", String.valueOf(record.acceptProviderCount));
            recordMap.put("PK_VER", String.valueOf(record.acceptNoProviderCount));
            if (totalCount > 3) {
                recordMap.put("PWR_CS", String.valueOf(totalCount));
            }
            resultLogList.add(recordMap);
        }

        return resultLogList;
    }

    /**
     * Links this object and a Linkable both ways: current takes the linkable, and the linkable's
     * owner becomes this. The nested call finds current already equal and returns at once, so the
     * recursion is one level deep. Passing null only clears current, and passing the linked object
     * again does nothing.
     */
    public void setOwner(Linkable linkable) {
        if ((Linkable) this.current == linkable) {
            return;
        }

        this.current = linkable;
        if (linkable != null) {
            if (linkable.owner != this) {
                linkable.owner = this;
                setOwner(linkable);
            }
        }
    }

    /**
     * Chooses the collection by kind and stores its result in current. Kind 3 delegates to
     * collectPerformance with false. Kind 4 puts the per-mode CountRecord list in current and the
     * per-package TimingRecord list in store. Every other kind builds GnssStats. Each kind needs
     * endTime minus duration to be at least 0 and throws IllegalArgumentException otherwise. Kind
     * 4 has already replaced current and store with empty lists when it throws.
     */
    private void collectByKind(Context context, long duration, long endTime, int kind) {
        switch (kind) {
            case 3:
                this.collectPerformance(context, duration, endTime, false);
                break;
            case 4: {
                ArrayList<CountRecord> countList = new ArrayList<>();
                this.current = countList;
                this.store = new ArrayList();
                // A negative start skips the whole block and reaches the throw that follows it.
                long startTime = endTime - duration;
                if (startTime >= 0L) {
                    ManagerProvider provider = ManagerRegistry.provider;
                    FusedRequestManager sessionManager = (FusedRequestManager) provider.getManager(context).getManager(LogCategory.SESSION);
                    ArrayList<CountRecord> resultList = new ArrayList<>();
                    int[] modeOrder = LocationPolicy.PRIORITY_ORDER;

                    // Only the first three entries of PRIORITY_ORDER are checked, so the array
                    // needs at least three.
                    for (int index = 0; index < 3; ++index) {
                        int mode = modeOrder[index];
                        // A session is kept when it passes the UidPredicate for this mode and both
                        // TimePredicates, one built from startTime and one from endTime.
                        List filteredSessions = (List) sessionManager.sessions
                                .stream()
                                .filter(new UidPredicate(mode, 2))
                                .filter(new TimePredicate(9, startTime))
                                .filter(new TimePredicate(10, endTime))
                                .collect(Collectors.toList());
                        if (!filteredSessions.isEmpty()) {
                            // Sums the MetricLongMapper values of the kept sessions. A mode whose
                            // sum is 0 gets no record, even when sessions were kept.
                            long totalDurationMs = filteredSessions.stream()
                                    .mapToLong(new MetricLongMapper(startTime, endTime, 1)).sum();
                            if (totalDurationMs != 0L) {
                                HashMap pkgCountMap = new HashMap<>();

                                // Credits each package with the time its request was current. Each
                                // APP state entry closes the span of the request before it. With
                                // entries at 100 and 400 and a session end of 900, the spans are
                                // 100 to 400 and 400 to 900, each cut to the range by
                                // overlapDuration. Dummy requests are skipped.
                                for (Object sessionObj : filteredSessions) {
                                    GpsSession session = (GpsSession) sessionObj;
                                    // The walk starts from getAppLocation. The first map entry
                                    // replaces it before any span is credited, because
                                    // lastTransitionTime is still 0. When the map is empty, this
                                    // request gets the span from 0 to session.endTime.
                                    LocationRequestProxy currentRequest = session.getAppLocation();
                                    long lastTransitionTime = 0L;

                                    // Iterate through past app transitions
                                    for (Map.Entry stateEntry : (Set<Map.Entry>) ((ConcurrentSkipListMap) session.getStateMap(EventCategory.APP)).entrySet()) {
                                        long currentTransitionTime = (Long) stateEntry.getKey();
                                        if (lastTransitionTime != 0L && !currentRequest.isDummy) {
                                            pkgCountMap.merge(currentRequest.getPackageName(),
                                                    TimeFormat.overlapDuration(lastTransitionTime, currentTransitionTime, startTime, endTime),
                                                    new SumOperator(1));
                                        }

                                        currentRequest = (LocationRequestProxy) stateEntry.getValue();
                                        lastTransitionTime = currentTransitionTime;
                                    }

                                    // If the last entry is not dummy
                                    if (!currentRequest.isDummy) {
                                        pkgCountMap.merge(
                                                currentRequest.getPackageName(),
                                                TimeFormat.overlapDuration(lastTransitionTime, session.endTime, startTime, endTime),
                                                new SumOperator(1));
                                    }
                                }

                                // The top package is the entry that LongExtractor(11) ranks
                                // highest. When every request was dummy the map is empty and the
                                // name becomes unknown.
                                String topPackage = pkgCountMap.isEmpty() ? null
                                        : (String) ((Map.Entry) Collections.max(pkgCountMap.entrySet(),
                                        Comparator.comparingLong(new LongExtractor(11)))).getKey();
                                if (topPackage == null) {
                                    topPackage = "unknown";
                                }

                                // sessionCount counts every kept session, including sessions that
                                // added nothing to pkgCountMap.
                                int sessionCount = filteredSessions.size();
                                CountRecord record = new CountRecord();
                                record.mode = mode;
                                record.sessionCount = sessionCount;
                                record.runtime = totalDurationMs;
                                record.topPackage = topPackage;
                                resultList.add(record);
                            }
                        }
                    }

                    countList.addAll(resultList);
                    NonFrameworkManager nfwManager = (NonFrameworkManager) provider.getManager(context).getManager(LogCategory.NON_FRAMEWORK);
                    ArrayList timingList = (ArrayList) this.store;
                    ArrayList<TimingRecord> timingResultList = new ArrayList<>();
                    // entries maps a package name to its LocationLogEntry list. Each package whose
                    // list is not empty gets one TimingRecord.
                    ConcurrentHashMap entriesMap = nfwManager.entries;
                    if (!entriesMap.isEmpty()) {
                        for (Object entryObj : entriesMap.entrySet()) {
                            Map.Entry entry = (Map.Entry) entryObj;
                            String pkgName = (String) entry.getKey();
                            List entries = (List) entry.getValue();
                            if (!entries.isEmpty()) {
                                // Only a TimePredicate built from startTime is applied, and
                                // endTime is not passed to it. A package whose entries all fail
                                // this filter still gets a record with every count at 0.
                                List recentEntries = (List) entries.stream()
                                        .filter(new TimePredicate(13, startTime))
                                        .collect(Collectors.toList());

                                long requestCount = (long) recentEntries.size();
                                long acceptProviderCount = 0L;
                                long acceptNoProviderCount = 0L;

                                for (Object logObj : recentEntries) {
                                    LocationLogEntry logEntry = (LocationLogEntry) logObj;
                                    // Response type 2 counts as accepted with a provider and 1 as
                                    // accepted without one. Any other type adds only to
                                    // requestCount.
                                    if (logEntry.responseType == 2) {
                                        ++acceptProviderCount;
                                    } else if (logEntry.responseType == 1) {
                                        ++acceptNoProviderCount;
                                    }
                                }

                                TimingRecord record = new TimingRecord();
                                record.label = pkgName;
                                record.requestCount = requestCount;
                                record.acceptProviderCount = acceptProviderCount;
                                record.acceptNoProviderCount = acceptNoProviderCount;
                                timingResultList.add(record);
                            }
                        }
                    } else {
                        android.support.v4.media.session.FlpLog.info("NfwLocationMonitor_FLP", "No non-framework request");
                    }

                    // The records are appended to the list already in store, which is the list
                    // buildHistoryRows reads later.
                    timingList.addAll(timingResultList);
                    return;
                }

                // Reached only when startTime is negative. The message carries both inputs so the
                // rejected range shows in the exception.
                android.support.v4.media.session.FlpLog.error("PositionModeChecker_FLP", "Duration is longer than device on time, so cannot get the data");
                String endTimeStr = "endTime=" + endTime + " / duration=" + duration;
                throw new IllegalArgumentException(endTimeStr);
            }
            default: {
                // For any other kind, fills a GnssStats for the range and leaves it in current.
                // store is set to the context only after the range passes the check.
                long startTime = endTime - duration;
                Long initialTotal = 0L;
                if (startTime >= 0L) {
                    // The later manager lookups in this branch go through store, so it must be set
                    // first.
                    this.store = context;
                    ManagerProvider provider = ManagerRegistry.provider;
                    FusedRequestManager sessionManager = (FusedRequestManager) provider.getManager(context).getManager(LogCategory.SESSION);
                    // arrangeInvalidSessions runs here, before the session and invalidSessions
                    // passes, and again before the filtered pass below. Keep that order when
                    // moving code.
                    sessionManager.arrangeInvalidSessions();
                    // Every field starts at zero or an empty string, so a range with no sessions
                    // still gives a complete object. The three source counts share one boxed zero.
                    GnssStats stats = new GnssStats();
                    stats.totalRuntime = 0L;
                    stats.motionStopTime = 0L;
                    stats.naviTotalRuntime = 0L;
                    stats.naviClosedRuntime = 0L;
                    stats.indoorRuntime = 0L;
                    stats.screenOffRuntime = 0L;
                    int gpsSessionCount = 0;
                    Integer zeroCount = 0;
                    stats.sessions = 0;
                    stats.gpsSetting = 0L;
                    stats.nlpSetting = 0L;
                    stats.topPkgFg = "";
                    stats.topPkgFgSeconds = 0L;
                    stats.topPkgBg = "";
                    stats.topPkgBgSeconds = 0L;
                    stats.wifiCount = zeroCount;
                    stats.cellCount = zeroCount;
                    stats.gmsCount = zeroCount;
                    stats.gpsFixDuration = 0L;
                    stats.recentLocationCount = 0;
                    stats.longSessionRuntime = 0L;
                    stats.intervalRuntime = 0L;
                    stats.trackingRuntime = 0L;
                    stats.indoorScreenOffSession = 0L;
                    stats.indoorScreenOffDuration = 0L;
                    stats.indoorScreenOffTopPackage = "";
                    stats.jammerRuntime = 0L;
                    stats.jammerSessionCount = 0L;
                    BoundedDeque gpsSessionQueue = sessionManager.sessions;
                    EventCategory fixCategory = EventCategory.GPS_FIX;
                    if (gpsSessionQueue.size() > 0) {
                        // Reset sessions are skipped in this pass only. The later loops over the
                        // same queue do not check the reset flag.
                        for (Object sessionObj : (Iterable<Object>) gpsSessionQueue) {
                            GpsSession session = (GpsSession) sessionObj;
                            if (session.reset) {
                                continue;
                            }

                            // totalRuntime adds each session's overlap with the range.
                            // longSessionRuntime adds the same overlap for sessions whose full
                            // duration exceeds 10000 ms, wherever that duration lies.
                            long overlapDuration = session.getOverlapDuration(startTime, endTime);
                            stats.totalRuntime += overlapDuration;
                            if (session.getDuration() > 10000L) {
                                stats.longSessionRuntime += overlapDuration;
                            }

                            // A tracking span runs from a TRACKING state to the next state that is
                            // not TRACKING. A second TRACKING before then moves the start, so
                            // TRACKING at 100, TRACKING at 300 and LOST at 700 give 400. A
                            // trackingStart of 0 means no span is open.
                            long trackingStart = 0L;
                            long trackingTotal = 0L;

                            for (Map.Entry stateEntry : (Set<Map.Entry>) ((ConcurrentSkipListMap) session.getStateMap(fixCategory)).entrySet()) {
                                if (((EventType) stateEntry.getValue()).equals(FixState.TRACKING)) {
                                    trackingStart = (Long) stateEntry.getKey();
                                } else if (trackingStart != 0L) {
                                    trackingTotal = (Long) stateEntry.getKey() - trackingStart + trackingTotal;
                                    trackingStart = 0L;
                                }
                            }

                            // An active session that is still tracking at the end of its map gets
                            // the rest of the span, up to endTime.
                            if (session.active && trackingStart != 0L) {
                                trackingTotal = endTime - trackingStart + trackingTotal;
                            }

                            stats.trackingRuntime += trackingTotal;
                            ++gpsSessionCount;
                            // gpsSessionCount only numbers the log lines, and it includes sessions
                            // with no overlap.
                            android.support.v4.media.session.FlpLog.debug("GpsSession[" + gpsSessionCount + "] RunningTime=" + overlapDuration);
                            // sessions counts the sessions whose overlap with the range is
                            // positive, whether or not they got a fix.
                            if (overlapDuration > 0L) {
                                ++stats.sessions;
                            }
                        }
                    }

                    // Computes each invalid session's overlap. A snapshot that starts at or after
                    // startTime adds its end minus its start; an earlier snapshot is clipped to
                    // the range. With a range of 1000 to 5000, snapshots 2000 to 3000, 500 to
                    // 3000, 500 to 6000 and 200 to 800 add 1000, 2000, 4000 and 0.
                    BoundedDeque intervalQueue = sessionManager.invalidSessions;
                    if (intervalQueue.size() > 0) {
                        for (Object intervalObj : (Iterable<Object>) intervalQueue) {
                            SessionSnapshot snapshot = (SessionSnapshot) intervalObj;
                            long intervalStart = snapshot.startTime;
                            long overlap;
                            if (startTime <= intervalStart) {
                                overlap = snapshot.endTime - intervalStart;
                            } else {
                                long sessionEnd = snapshot.endTime;
                                if (sessionEnd >= startTime) {
                                    long clippedEnd = endTime;
                                    if (sessionEnd <= endTime) clippedEnd = sessionEnd;
                                    overlap = clippedEnd - startTime;
                                } else {
                                    overlap = 0L;
                                }
                            }

                            stats.intervalRuntime += overlap;
                        }
                    }

                    sessionManager.arrangeInvalidSessions();
                    // Sessions kept by RangeFilter mode 4 and RequestFilters 23 and 24 feed the
                    // indoorScreenOff fields. The count is assigned inside the if test, so it is
                    // stored even when it is 0.
                    List sessionList = (List) gpsSessionQueue.stream()
                            .filter(new RangeFilter(startTime, endTime, 4))
                            .filter(new RequestFilter(23))
                            .filter(new RequestFilter(24))
                            .collect(Collectors.toList());
                    if ((stats.indoorScreenOffSession = sessionList.size()) > 0L) {
                        // The MetricLongMapper mode 0 values of those sessions are summed to give
                        // the duration.
                        long screenOffDuration = sessionList.stream()
                                .mapToLong(new MetricLongMapper(startTime, endTime, 0))
                                .reduce(0L, new LongSummer());
                        // The top package is the MappingFunction(12) value that occurs most often
                        // among those sessions that also pass RequestFilter(20), turned into text
                        // by MappingFunction(13). If no session passes, the result is an empty
                        // string.
                        String sessionPkg = (String) ((Map) sessionList.stream()
                                .filter(new RequestFilter(20))
                                .map(new MappingFunction(12))
                                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting())))
                                .entrySet()
                                .stream()
                                .max(Map.Entry.comparingByValue())
                                .map(new MappingFunction(13))
                                .orElse("");

                        stats.indoorScreenOffDuration = screenOffDuration;
                        stats.indoorScreenOffTopPackage = sessionPkg;
                    }

                    // This pass adds sumStateDuration for SATELLITE, SCREEN, fix and JAMMER to
                    // indoorRuntime, screenOffRuntime, gpsFixDuration and jammerRuntime. On
                    // foldable devices, sessions with a valid fix also add their full duration and
                    // their FOLDER time.
                    Iterator sessionIterator = gpsSessionQueue.iterator();

                    long naviRuntime = 0L;
                    long totalSat = 0L;
                    long totalScreenOff = 0L;
                    long totalFix = 0L;
                    long jammerTime = 0L;
                    long folderClosedTime = 0L;

                    while (sessionIterator.hasNext()) {
                        GpsSession gpsSession = (GpsSession) sessionIterator.next();
                        if (LocationHelper.foldable && gpsSession.hasValidFix()) {
                            naviRuntime = gpsSession.getDuration() + naviRuntime;
                            folderClosedTime += sumStateDuration(gpsSession, startTime, endTime, EventCategory.FOLDER);
                        }

                        totalSat += sumStateDuration(gpsSession, startTime, endTime, EventCategory.SATELLITE);
                        totalScreenOff += sumStateDuration(gpsSession, startTime, endTime, EventCategory.SCREEN);
                        totalFix += sumStateDuration(gpsSession, startTime, endTime, fixCategory);

                        // jammerSessionCount counts the sessions whose JAMMER time within the
                        // range is positive.
                        long jammerDuration = sumStateDuration(gpsSession, startTime, endTime, EventCategory.JAMMER);
                        if (jammerDuration > 0L) {
                            stats.jammerSessionCount += 1L;
                            jammerTime += jammerDuration;
                        }
                    }

                    stats.indoorRuntime += totalSat;
                    stats.screenOffRuntime += totalScreenOff;
                    stats.gpsFixDuration += totalFix;
                    stats.jammerRuntime += jammerTime;

                    if (LocationHelper.foldable) {
                        stats.naviTotalRuntime += naviRuntime;
                        stats.naviClosedRuntime += folderClosedTime;
                    }

                    // Uses the same span walk as kind 4 but starts from no request, so nothing
                    // before a session's first APP entry is credited. Each span goes to the
                    // foreground or the background map, depending on what the request delegate's
                    // isForeground returns.
                    HashMap foregroundPkg = new HashMap<>();
                    HashMap backgroundPkg = new HashMap<>();
                    Iterator iter = gpsSessionQueue.iterator();

                    while(iter.hasNext()) {
                        GpsSession session = (GpsSession) iter.next();
                        LocationRequestProxy currentRequest = null;
                        long lastTimestamp = 0L;
                        Iterator stateIter = ((ConcurrentSkipListMap)session.getStateMap(EventCategory.APP)).entrySet().iterator();

                        while(stateIter.hasNext()) {
                            Map.Entry stateEntry = (Map.Entry) stateIter.next();
                            long currentTime = (Long) stateEntry.getKey();
                            if (lastTimestamp != 0L) {
                                long appDuration = TimeFormat.overlapDuration(lastTimestamp, currentTime, startTime, endTime);
                                if (currentRequest != null && !currentRequest.isDummy) {
                                    String pkgName = currentRequest.getPackageName();
                                    if (currentRequest.delegate.isForeground()) {
                                        foregroundPkg.merge(pkgName, appDuration, new SumOperator(1));
                                    } else {
                                        backgroundPkg.merge(pkgName, appDuration, new SumOperator(1));
                                    }
                                }
                            }

                            currentRequest = (LocationRequestProxy) stateEntry.getValue();
                            lastTimestamp = currentTime;
                        }

                        // The last request of each session runs to session.endTime. A session with
                        // no APP entries has a null request here and adds nothing.
                        long appDuration = TimeFormat.overlapDuration(lastTimestamp, session.endTime, startTime, endTime);
                        if (currentRequest != null && !currentRequest.isDummy) {
                            String pkgName = currentRequest.getPackageName();
                            if (currentRequest.delegate.isForeground()) {
                                foregroundPkg.merge(pkgName, appDuration, new SumOperator(1));
                            } else {
                                backgroundPkg.merge(pkgName, appDuration, new SumOperator(1));
                            }
                        }
                    }

                    // The strict comparison keeps the first package met on a tie, in HashMap
                    // order. A package needs more than 0 to replace the NO_FG_APP default.
                    String maxFgPkg = "NO_FG_APP";
                    long maxFgTime = 0L;
                    Iterator fgIter = foregroundPkg.entrySet().iterator();

                    while(fgIter.hasNext()) {
                        Map.Entry entry = (Map.Entry)fgIter.next();
                        String pkgName = (String) entry.getKey();
                        long time = (Long)entry.getValue();
                        if (time > maxFgTime) {
                            maxFgPkg = pkgName;
                            maxFgTime = time;
                        }
                    }

                    stats.topPkgFg = maxFgPkg;
                    stats.topPkgFgSeconds = maxFgTime;
                    // Background packages are chosen the same way, with NO_BG_APP and 0 when no
                    // package has positive time.
                    String maxBgPkg = "NO_BG_APP";
                    long maxBgTime = 0L;
                    Iterator bgIter = backgroundPkg.entrySet().iterator();

                    while(bgIter.hasNext()) {
                        Map.Entry entry = (Map.Entry)bgIter.next();
                        String pkgName = (String) entry.getKey();
                        long time = (Long)entry.getValue();
                        if (time > maxBgTime) {
                            maxBgTime = time;
                            maxBgPkg = pkgName;
                        }
                    }

                    stats.topPkgBg = maxBgPkg;
                    stats.topPkgBgSeconds = maxBgTime;

                    SettingManager settingManager = (SettingManager) provider.getManager((Context) store).getManager(LogCategory.SETTING);
                    // Both keys start at 0. The null checks below turn a missing value into 0.
                    UsageTotals usage = new UsageTotals();
                    usage.put("gps", initialTotal);
                    usage.put("network", initialTotal);
                    BoundedDeque settingHistory = settingManager.settingHistory.defaults;

                    // Walks the setting history from tail to head. Each mode covers the time from
                    // its timestamp up to the next newer mode, and the first mode walked covers up
                    // to endTime. The first mode older than startTime covers only from startTime,
                    // and then the walk stops. With a range of 4000 to 10000 and modes at 2000 and
                    // 6000, the mode at 6000 adds 4000 and the mode at 2000 adds 2000.
                    if (!settingHistory.isEmpty()) {
                        long lastTime = endTime;

                        Iterator historyIterator = settingHistory.descendingIterator();
                        while(historyIterator.hasNext()) {
                            LocationMode locationMode = (LocationMode)historyIterator.next();
                            boolean isGps = locationMode.gps;
                            boolean isNlp = locationMode.nlp;
                            long currentTime = locationMode.timestamp;
                            android.support.v4.media.session.FlpLog.debug("SettingHistory, GPS=" + isGps + "/NLP=" + isNlp + "/TIME=" + currentTime);
                            if (currentTime < startTime) {
                                long remaining = lastTime - startTime;
                                SettingManager.accumulateUsage(usage, locationMode, remaining);
                                break;
                            }

                            SettingManager.accumulateUsage(usage, locationMode, lastTime - currentTime);
                            lastTime = currentTime;
                        }
                    }

                    Long gpsSetting = (Long)usage.get("gps");
                    Long nlpSetting = (Long)usage.get("network");
                    stats.gpsSetting = gpsSetting != null ? gpsSetting : 0L;
                    stats.nlpSetting = nlpSetting != null ? nlpSetting : 0L;

                    // The three source counts and the top package come from the framework
                    // manager's NLP monitor. getSourceCount must not return null, because intValue
                    // is called on its result. A missing top entry gives UNKNOWN.
                    FrameworkManager fusedLocationMonitor = (FrameworkManager)provider.getManager((Context)store).getManager(LogCategory.LOC_FRAMEWORK);
                    int wifiCount = fusedLocationMonitor.getNlpMonitor().getSourceCount("wifi").intValue();
                    int cellCount = fusedLocationMonitor.getNlpMonitor().getSourceCount("cell").intValue();
                    int gmsCount = fusedLocationMonitor.getNlpMonitor().getSourceCount("gms").intValue();
                    Map.Entry topEntry = fusedLocationMonitor.getNlpMonitor().getTopEntry();
                    String topPkg = topEntry != null ? (String) topEntry.getKey() : null;
                    if (topPkg == null) {
                        topPkg = "UNKNOWN";
                    }

                    if (topEntry != null) {
                        Integer topCount = (Integer) topEntry.getValue();
                    }
                    stats.wifiCount = wifiCount;
                    stats.cellCount = cellCount;
                    stats.gmsCount = gmsCount;
                    stats.topNlpPackage = topPkg;

                    DeviceManager deviceManager = (DeviceManager)provider.getManager((Context)store).getManager(LogCategory.DEVICE);
                    // This deque belongs to the device manager, so the old entries removed here
                    // are gone for every later reader, not only for this count.
                    ConcurrentLinkedDeque recentLocations = deviceManager.chipsetInfo.feedCache;

                    // Drop locations older than a day; the deque is ordered oldest first
                    if (!recentLocations.isEmpty()) {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        Iterator it = recentLocations.iterator();

                        while(it.hasNext()) {
                            Location loc = (Location)it.next();
                            // The age is elapsedRealtime minus the fix's elapsed realtime in
                            // milliseconds. Both use the boot-time clock, so time spent asleep
                            // counts toward the age.
                            long ageMillis = elapsedRealtime - loc.getElapsedRealtimeNanos() / 1000000L;
                            if (ageMillis > 86400000L) {
                                // ConcurrentLinkedDeque iterators allow removal during the walk,
                                // and remove drops the first element equal to loc.
                                recentLocations.remove(loc);
                            } else {
                                break;
                            }
                        }
                    }

                    stats.recentLocationCount = recentLocations.size();

                    GnssEngineManager gnssEngineManager = (GnssEngineManager)provider.getManager((Context)store).getManager(LogCategory.GNSS_ENGINE);
                    // Walks monitorHistory from tail to head. Each stopped state adds the time
                    // until the next newer state, and the first state walked runs until endTime.
                    // The first state before startTime is counted only from startTime, and then
                    // the walk ends. With a range of 1000 to 9000 and states stopped at 500,
                    // moving at 4000 and stopped at 7000, the state at 7000 adds 2000 and the one
                    // at 500 adds 3000, for 5000.
                    ConcurrentLinkedDeque monitorHistory = gnssEngineManager.monitorHistory;
                    long stopTime = 0L;

                    if (!monitorHistory.isEmpty()) {
                        long lastTime = endTime;

                        Iterator historyIterator = monitorHistory.descendingIterator();
                        while(historyIterator.hasNext()) {
                            TimestampedState state = (TimestampedState)historyIterator.next();
                            long stateTime = state.time;
                            boolean stopped = state.stopped;
                            if (stateTime >= startTime) {
                                if (stopped) {
                                    stopTime += lastTime - stateTime;
                                }

                                lastTime = stateTime;
                            } else {
                                if (stopped) {
                                    stopTime += lastTime - startTime;
                                }

                                break;
                            }
                        }
                    }

                    stats.motionStopTime = stopTime;
                    // The result is placed in current only after every field is filled.
                    this.current = stats;
                    return;
                }

                android.support.v4.media.session.FlpLog.error("LocationPatternLogger_FLP", "Duration is longer than device on time, so cannot get the data");
                String endTimeStr = "endTime=" + endTime + " / duration=" + duration;
                throw new IllegalArgumentException(endTimeStr);
            }
        }
    }

    /**
     * Fills a SessionCounters for the range and leaves it in current. It covers session samples
     * from sessions kept by RangeFilter mode 3, SUPL, XTRA, IZAT and app-inject results, the long
     * first-fix count, NLP accuracy evaluators and the GNSS assert count. The session-based parts
     * run only when at least one session is kept; otherwise their counts stay 0 and their
     * top-error fields stay null.
     */
    private void collectPerformance(Context context, long duration, long endTime, boolean isIndoor) {
        long startTime = endTime - duration;
        if (startTime < 0L) {
            android.support.v4.media.session.FlpLog.error("PerformanceEvaluator_FLP", "Duration is longer than device on time, so cannot get the data");
            String error = "endTime=" + endTime + " / duration=" + duration;
            throw new IllegalArgumentException(error);
        }

        // store is set before any lookup, because the NLP and assert parts below find their
        // managers through it.
        this.store = context;
        FusedRequestManager sessionManager = (FusedRequestManager) ManagerRegistry.provider.getManager(context).getManager(LogCategory.SESSION);
        // All counters start at 0 and all top errors at null, so any field not reached below keeps
        // these values.
        SessionCounters counters = new SessionCounters();
        counters.sessionCount = 0;
        counters.suplSessionCount = 0;
        counters.suplTriggerCount = 0;
        counters.suplTriggerSuccessCount = 0;
        counters.xtraDownloadCount = 0;
        counters.xtraDownloadSuccessCount = 0;
        counters.izatDownloadCount = 0;
        counters.izatDownloadSuccessCount = 0;
        counters.appInjectCount = 0;
        counters.appInjectSuccessCount = 0;
        counters.bothCount = 0;
        counters.firstOnlyCount = 0;
        counters.secondOnlyCount = 0;
        counters.neitherCount = 0;
        counters.bothDuration = 0L;
        counters.firstOnlyDuration = 0L;
        counters.secondOnlyDuration = 0L;
        counters.neitherDuration = 0L;
        counters.flaggedSessionCount = 0;
        counters.flaggedSessionTime = 0L;
        counters.unflaggedSessionCount = 0;
        counters.unflaggedSessionTime = 0L;
        counters.singleStateSessionCount = 0;
        counters.unmatchedSessionCount = 0;
        counters.tunnelCount = 0L;
        counters.longTunnelCount = 0L;
        counters.suplTriggerTopError = null;
        counters.suplTriggerTopErrorCount = 0;
        counters.suplTopError = null;
        counters.suplTopErrorCount = 0;
        counters.xtraTopError = null;
        counters.xtraTopErrorCount = 0;
        counters.izatTopError = null;
        counters.izatTopErrorCount = 0;
        counters.appInjectTopError = null;
        counters.appInjectTopErrorCount = 0;
        counters.fixSessionCount = 0;
        counters.fixSessionTime = 0L;
        sessionManager.arrangeInvalidSessions();
        BoundedDeque sessions = sessionManager.sessions;
        // filteredSessions is a new BoundedDeque sized from sessions.size(). Sessions that pass
        // RangeFilter mode 3 are handed to an EventDispatcher built with it, and every later pass
        // reads filteredSessions.
        ConcurrentLinkedDeque filteredSessions = new BoundedDeque(sessions.size());
        sessions.stream().filter(new RangeFilter(startTime, endTime, 3)).forEach(new EventDispatcher(7, filteredSessions));

        int sessionCount = filteredSessions.size();
        if (sessionCount != 0) {
            counters.sessionCount = sessionCount;

            // For each session, actualEndTime is the fix time capped at endTime; for a session
            // without a fix that is still running at endTime, it is endTime; otherwise it is the
            // session's own end. When RequestFilter(12) matches over 10000 ms up to that time, the
            // session gives a sample. The sample is the first-fix time if the fix came by endTime,
            // otherwise the time the session ran. The third argument says whether the sample is
            // under 20000 ms.
            for (Object obj : filteredSessions) {
                GpsSession session = (GpsSession) obj;
                long actualEndTime;
                if (session.hasFix()) {
                    actualEndTime = Math.min(session.getFixTime(), endTime);
                } else if (isOngoingAfter(session, endTime)) {
                    actualEndTime = endTime;
                } else {
                    actualEndTime = session.endTime;
                }

                if (session.matchesSatelliteStates(new RequestFilter(12), 10000L, actualEndTime)) {
                    // A fix after endTime counts as no fix. A session that starts at 1000, fixes
                    // at 12000 and ends at 15000, with endTime 10000, gives a sample of 9000
                    // marked unfixed and under 20000.
                    if (session.hasFix() && session.getFixTime() <= endTime) {
                        long timeToFirstFix = session.getTimeToFirstFix();
                        counters.addSample(timeToFirstFix, true, timeToFirstFix < 20000L);
                    } else {
                        long sampleDuration;
                        if (isOngoingAfter(session, endTime)) {
                            sampleDuration = endTime - session.startTime;
                        } else {
                            sampleDuration = session.getDuration();
                        }

                        counters.addSample(sampleDuration, false, sampleDuration < 20000L);
                    }
                }
            }

            // The second pass follows the same rules with RequestFilter(13) and feeds addSession
            // instead of addSample.
            for (Object obj : filteredSessions) {
                GpsSession session = (GpsSession) obj;
                long actualEndTime;
                if (session.hasFix()) {
                    actualEndTime = Math.min(session.getFixTime(), endTime);
                } else if (isOngoingAfter(session, endTime)) {
                    actualEndTime = endTime;
                } else {
                    actualEndTime = session.endTime;
                }

                if (session.matchesSatelliteStates(new RequestFilter(13), 10000L, actualEndTime)) {
                    if (session.hasFix() && session.getFixTime() <= endTime) {
                        counters.addSession(session.getTimeToFirstFix(), true);
                    } else {
                        counters.addSession(isOngoingAfter(session, endTime) ? endTime - session.startTime : session.getDuration(), false);
                    }
                }
            }

            // Sessions with at most one SATELLITE state value are counted here, and the next pass
            // skips them.
            for (Object obj : filteredSessions) {
                if (((ConcurrentSkipListMap) ((GpsSession) obj).getStateMap(EventCategory.SATELLITE)).values().size() <= 1) {
                    counters.singleStateSessionCount++;
                }
            }

            // Sessions with more than one state that neither filter matches are counted as
            // unmatched.
            for (Object obj : filteredSessions) {
                GpsSession session = (GpsSession) obj;
                ConcurrentSkipListMap satelliteMap = (ConcurrentSkipListMap) session.getStateMap(EventCategory.SATELLITE);
                if (satelliteMap.values().size() > 1) {
                    long actualEndTime;
                    if (session.hasFix()) {
                        actualEndTime = Math.min(session.getFixTime(), endTime);
                    } else if (isOngoingAfter(session, endTime)) {
                        actualEndTime = endTime;
                    } else {
                        actualEndTime = session.endTime;
                    }

                    if (!session.matchesSatelliteStates(new RequestFilter(12), 10000L, actualEndTime)
                            && !session.matchesSatelliteStates(new RequestFilter(13), 10000L, actualEndTime)) {
                        counters.unmatchedSessionCount++;
                    }
                }
            }

            // MetricsAccumulator receives every kept session, along with the range bounds and the
            // counters to update.
            filteredSessions.forEach(new MetricsAccumulator(endTime, counters, startTime));
            SuplManagerBase suplManager = sessionManager.suplManager;
            ConcurrentLinkedDeque suplSessions = suplManager != null ? suplManager.sessions : null;

            XtraManager xtraManager = sessionManager.timedXtra;
            ConcurrentLinkedDeque xtraSessions = xtraManager != null ? xtraManager.sessions : null;

            HashMap suplErrors = new HashMap<>();
            HashMap triggerErrors = new HashMap<>();
            // Only finished SUPL sessions that start within the range, both ends included, are
            // counted. Server-trigger sessions feed the trigger counts and triggerErrors; other
            // sessions feed only suplErrors. NO_SUPL_ERROR is never recorded as an error, and an
            // ABORT trigger failure adds its run time to abortTime.
            if (suplSessions != null && !suplSessions.isEmpty()) {
                long abortTime = 0L;
                int triggerCount = 0;
                int suplCount = 0;
                int triggerSuccessCount = 0;
                int abortCount = 0;

                for (Object obj : suplSessions) {
                    SuplSession session = (SuplSession) obj;
                    if (!session.isActive()) {
                        long sessionStart = session.startTime;
                        if (sessionStart >= startTime && sessionStart <= endTime) {
                            suplCount++;
                            if (session.isServerTrigger()) {
                                triggerCount++;
                                if (session.isSuccess()) {
                                    triggerSuccessCount++;
                                } else {
                                    String failCode = session.failureReason;
                                    if (!"NO_SUPL_ERROR".equals(failCode)) {
                                        triggerErrors.merge(failCode, 1, new SumOperator(0));
                                        if ("ABORT".equals(failCode)) {
                                            abortCount++;
                                            long abortEnd = session.endTime;
                                            long abortStart = session.startTime;
                                            // A session still running has no end time yet
                                            if (abortEnd == 0L) {
                                                abortEnd = SystemClock.elapsedRealtime();
                                            }

                                            abortTime = abortEnd - abortStart + abortTime;
                                        }
                                    }
                                }
                            } else {
                                String errCode = session.failureReason;
                                if (!"NO_SUPL_ERROR".equals(errCode)) {
                                    suplErrors.merge(errCode, 1, new SumOperator(0));
                                }
                            }
                        }
                    }
                }

                counters.suplSessionCount = suplCount;
                counters.suplTriggerCount = triggerCount;
                counters.suplTriggerSuccessCount = triggerSuccessCount;
                if (suplErrors.size() > 0) {
                    // The top error is the entry that ValueExtractor(0) ranks highest. When it is
                    // ABORT, the TimeFormat.average of abortCount and abortTime is appended in
                    // parentheses. Only the server-trigger branch adds to those two values, and
                    // both top-error fields use them.
                    Map.Entry entry = (Map.Entry) Collections.max(suplErrors.entrySet(), Comparator.comparingInt(new ValueExtractor(0)));
                    String failCode = (String) entry.getKey();
                    int failure = (Integer) entry.getValue();
                    counters.suplTopError = failCode;
                    counters.suplTopErrorCount = failure;
                    if ("ABORT".equals(failCode)) {
                        long averageAbort = TimeFormat.average(abortCount, abortTime);
                        counters.suplTopError = counters.suplTopError + "(" + averageAbort + ")";
                    }
                } else {
                    counters.suplTopError = "NO_SUPL_ERROR";
                    counters.suplTopErrorCount = 0;
                }

                if (triggerErrors.size() > 0) {
                    Map.Entry entry = (Map.Entry) Collections.max(triggerErrors.entrySet(), Comparator.comparingInt(new ValueExtractor(0)));
                    String failCode = (String) entry.getKey();
                    int failure = (Integer) entry.getValue();
                    counters.suplTriggerTopError = failCode;
                    counters.suplTriggerTopErrorCount = failure;
                    if ("ABORT".equals(failCode)) {
                        long averageAbort = TimeFormat.average(abortCount, abortTime);
                        counters.suplTriggerTopError = counters.suplTriggerTopError + "(" + averageAbort + ")";
                    }
                } else {
                    counters.suplTriggerTopError = "NO_SUPL_ERROR";
                    counters.suplTriggerTopErrorCount = 0;
                }
            } else {
                // No SUPL manager or no SUPL sessions gives NO_SUPL_ERROR with count 0 for both
                // kinds, and the SUPL session counts stay 0.
                counters.suplTriggerTopError = "NO_SUPL_ERROR";
                counters.suplTriggerTopErrorCount = 0;
                counters.suplTopError = "NO_SUPL_ERROR";
                counters.suplTopErrorCount = 0;
            }

            HashMap xtraErrors = new HashMap<>();
            // XTRA downloads come from timedXtra, and those that start within the range are
            // counted. Each success or failure overwrites the last-success or last-fail fields, so
            // the values left come from the last such session in deque order. A null file name or
            // data type becomes UNKNOWN.
            if (xtraSessions == null || xtraSessions.isEmpty()) {
                counters.xtraTopError = "NO_XTRA_ERROR";
                counters.xtraTopErrorCount = 0;
            } else {
                int xtraCount = 0;
                int xtraSuccessCount = 0;

                for (Object obj : xtraSessions) {
                    TriggerSession xtraSession = (TriggerSession) obj;
                    long xtraStart = xtraSession.startTime;
                    if (xtraStart >= startTime && xtraStart <= endTime) {
                        xtraCount++;
                        if (xtraSession.isInjected()) {
                            xtraSuccessCount++;
                            counters.xtraLastSuccessTime = xtraSession.successTime;
                            String fileName = xtraSession.fileName;
                            if (fileName == null) {
                                fileName = "UNKNOWN";
                            }

                            counters.xtraLastSuccessFileName = fileName;
                            String dataType = xtraSession.dataType;
                            if (dataType == null) {
                                dataType = "UNKNOWN";
                            }

                            counters.xtraLastSuccessDataType = dataType;
                        } else {
                            xtraErrors.merge(xtraSession.errorCode, 1, new SumOperator(0));
                            counters.xtraLastFailTime = xtraSession.failTime;
                            String fileName = xtraSession.fileName;
                            if (fileName == null) {
                                fileName = "UNKNOWN";
                            }

                            counters.xtraLastFailFileName = fileName;
                            String dataType = xtraSession.dataType;
                            if (dataType == null) {
                                dataType = "UNKNOWN";
                            }

                            counters.xtraLastFailDataType = dataType;
                        }
                    }
                }

                counters.xtraDownloadCount = xtraCount;
                counters.xtraDownloadSuccessCount = xtraSuccessCount;
                if (xtraErrors.size() > 0) {
                    Map.Entry entry = (Map.Entry) Collections.max(xtraErrors.entrySet(), Comparator.comparingInt(new ValueExtractor(0)));
                    String failCode = (String) entry.getKey();
                    int failure = (Integer) entry.getValue();
                    counters.xtraTopError = failCode;
                    counters.xtraTopErrorCount = failure;
                } else {
                    counters.xtraTopError = "NO_XTRA_ERROR";
                    counters.xtraTopErrorCount = 0;
                }
            }

            // IZAT downloads are read only when LocationHelper.izatSupported is set. Otherwise
            // their counts stay 0 and their top error stays null.
            if (LocationHelper.izatSupported) {
                XtraManager izatManager = sessionManager.xtraStats;
                ConcurrentLinkedDeque izatSessions = izatManager != null ? izatManager.sessions : null;
                HashMap izatErrors = new HashMap<>();
                if (izatSessions == null || izatSessions.isEmpty()) {
                    counters.izatTopError = "NO_XTRA_ERROR";
                    counters.izatTopErrorCount = 0;
                } else {
                    int izatCount = 0;
                    int izatSuccessCount = 0;

                    Iterator izatIterator = izatSessions.iterator();
                    while(izatIterator.hasNext()) {
                        XtraSession izatSession = (IzatDownloadSession) izatIterator.next();
                        long izatStart = izatSession.startTime;
                        if (izatStart >= startTime && izatStart <= endTime) {
                            izatCount++;
                            if (izatSession.injectTime > 0L) {
                                izatSuccessCount++;
                                // Success is any injectTime above 0. Both last-success and
                                // last-fail record the session start time.
                                counters.izatLastSuccessTime = izatStart;
                            } else {
                                String errorCode = izatSession.errorCode;
                                counters.izatLastFailTime = izatStart;
                                izatErrors.merge(errorCode, 1, new SumOperator(0));
                            }
                        }
                    }

                    counters.izatDownloadCount = izatCount;
                    counters.izatDownloadSuccessCount = izatSuccessCount;
                    if (izatErrors.size() > 0) {
                        Map.Entry entry = (Map.Entry) Collections.max(izatErrors.entrySet(), Comparator.comparingInt(new ValueExtractor(0)));
                        String failCode = (String) entry.getKey();
                        int failure = (Integer) entry.getValue();
                        counters.izatTopError = failCode;
                        counters.izatTopErrorCount = failure;
                    } else {
                        counters.izatTopError = "NO_XTRA_ERROR";
                        counters.izatTopErrorCount = 0;
                    }
                }
            }

            // App-inject downloads and integrityTime are read only when LocationHelper.qcChipset
            // is set, and only from a QcXtraManager. With any other manager type, the top error is
            // NO_XTRA_ERROR and integrityTime is -1.
            if (LocationHelper.qcChipset) {
                XtraManager appInjectManager = sessionManager.timedXtra;
                ConcurrentLinkedDeque appInjectSessions = appInjectManager instanceof QcXtraManager ? ((QcXtraManager) appInjectManager).appInjectSessions : null;
                HashMap appInjectErrors = new HashMap<>();
                if (appInjectSessions == null || appInjectSessions.isEmpty()) {
                    counters.appInjectTopError = "NO_XTRA_ERROR";
                    counters.appInjectTopErrorCount = 0;
                } else {
                    int appInjectCount = 0;
                    int appInjectSuccessCount = 0;

                    Iterator appInjectIterator = appInjectSessions.iterator();
                    while(appInjectIterator.hasNext()) {
                        XtraSession appInjectSession = (AppInjectSession) appInjectIterator.next();
                        long appStart = appInjectSession.startTime;
                        if (appStart >= startTime && appStart <= endTime) {
                            appInjectCount++;
                            long appSuccess = appInjectSession.injectTime;
                            if (appSuccess > 0L) {
                                appInjectSuccessCount++;
                                // Here the recorded success time is injectTime itself, while the
                                // IZAT loop records the session start.
                                counters.appInjectLastSuccessTime = appSuccess;
                            } else {
                                String errorCode = appInjectSession.errorCode;
                                counters.appInjectLastFailTime = appInjectSession.failTime;
                                appInjectErrors.merge(errorCode, 1, new SumOperator(0));
                            }
                        }
                    }

                    counters.appInjectCount = appInjectCount;
                    counters.appInjectSuccessCount = appInjectSuccessCount;
                    if (appInjectErrors.size() > 0) {
                        Map.Entry entry = (Map.Entry) Collections.max(appInjectErrors.entrySet(), Comparator.comparingInt(new ValueExtractor(0)));
                        String failCode = (String) entry.getKey();
                        int failure = (Integer) entry.getValue();
                        counters.appInjectTopError = failCode;
                        counters.appInjectTopErrorCount = failure;
                    } else {
                        counters.appInjectTopError = "NO_XTRA_ERROR";
                        counters.appInjectTopErrorCount = 0;
                    }
                }
                XtraManager integrityManager = sessionManager.timedXtra;
                counters.integrityTime = integrityManager instanceof QcXtraManager ? ((QcXtraManager) integrityManager).integrityTime : -1L;
            }

            long fixSessionTime = 0L;
            int fixSessionCount = 0;

            // Sessions are ordered; stop at the first one still running at the end of the range
            for (Object obj : filteredSessions) {
                GpsSession session = (GpsSession) obj;
                if (!isOngoingAfter(session, endTime)) {
                    // Finished sessions count only when longTtffReported is set, adding the TTFF
                    // if they fixed and their full duration otherwise.
                    if (session.longTtffReported) {
                        fixSessionCount++;
                        fixSessionTime += session.hasFix() ? session.getTimeToFirstFix() : session.getDuration();
                    }
                    continue;
                }

                // This is reached for the first session still running at endTime. It counts only
                // after at least 20000 ms of polling and only when FlpLog.isLongTtff accepts it,
                // and then it adds its first-fix time or the polling time. With endTime 100000, a
                // start of 85000 gives 15000 of polling and adds nothing.
                long pollingDuration = endTime - session.startTime;
                if (pollingDuration >= 20000L) {
                    DeviceStatus deviceStatus = StatusSingleton.INSTANCE;
                    if (android.support.v4.media.session.FlpLog.isLongTtff(session)) {
                        fixSessionCount++;
                        fixSessionTime += session.hasFix() ? session.getTimeToFirstFix() : pollingDuration;
                    }
                }
                break;
            }

            counters.fixSessionCount = fixSessionCount;
            counters.fixSessionTime = fixSessionTime;
        }

        // This part and the assert count run even when no session was kept. A provider whose
        // evaluator has no evaluable fixes is reset, which clears its deltas and accuracies, and
        // is left out. The others are added by reference, so nlpAccuracyList shares the live
        // evaluators.
        LocationEvaluator accuracyEvaluator = (LocationEvaluator) ((FrameworkManager) ManagerRegistry.provider.getManager((Context) store).getManager(LogCategory.LOC_FRAMEWORK)).getRawHistory().get();
        ArrayList accuracyList = new ArrayList<>();
        for (Map.Entry entry : (Set<Map.Entry>) accuracyEvaluator.evaluatorsByProvider.entrySet()) {
            NlpAccuracyEvaluator sourceStats = (NlpAccuracyEvaluator) entry.getValue();
            if (sourceStats.fixCount == 0) {
                android.support.v4.media.session.FlpLog.debug("addNlpAccuracyData, no need to add source with 0 evaluable fix count, continue");
                sourceStats.fixCount = 0;
                sourceStats.distanceDeltas.clear();
                sourceStats.accuracies.clear();
                continue;
            }
            accuracyList.add(sourceStats);
        }
        counters.nlpAccuracyList = accuracyList;

        Context storedContext = (Context) store;
        // A GNSS assert detector must be registered, or requireNonNull throws
        // NullPointerException.
        AssertDetector assertDetector = (AssertDetector) ((AssertManager) ManagerRegistry.provider.getManager(storedContext).getManager(LogCategory.ASSERT)).handlers.get(AssertType.GNSS);
        Objects.requireNonNull(assertDetector);
        GnssAssertDetector gnssAssertDetector = (GnssAssertDetector) assertDetector;
        int assertCount;
        // The walk holds the recentRecords lock, so writers that synchronise on the same object
        // cannot change the list midway. Asserts whose time falls within the range, both ends
        // included, are counted.
        synchronized (gnssAssertDetector.recentRecords) {
            Iterator recordIterator = gnssAssertDetector.recentRecords.iterator();
            assertCount = 0;
            while (recordIterator.hasNext()) {
                long eventTime = ((AssertLogEntry) recordIterator.next()).time;
                if (startTime <= eventTime && eventTime <= endTime) {
                    assertCount++;
                }
            }
        }
        counters.assertCount = assertCount;
        this.current = counters;
    }

    /**
     * Tells whether a session is still running at endTime. An active session is; a finished
     * session is when it ended after endTime. A session that ended at 12000 is ongoing for endTime
     * 10000 but not for endTime 12000.
     */
    public static boolean isOngoingAfter(GpsSession session, long endTime) {
        return session.active ? true : session.endTime > endTime;
    }

    /**
     * Adds up the time a session spends in one kind of state within rangeStart to rangeEnd. The
     * category ordinal selects the states: 0 reads FixState, 2 ScreenState, 3 SessionState, 5
     * FolderState and 10 JammerState. A span opens at an opening state and closes at its closing
     * state. Each closed span, and a span still open at the map's end running to session.endTime,
     * goes through overlapDuration with the range. Ordinals without a case give 0.
     */
    public static long sumStateDuration(GpsSession session, long rangeStart, long rangeEnd, EventCategory category) {
        ConcurrentSkipListMap stateMap = (ConcurrentSkipListMap) session.getStateMap(category);
        if (stateMap.isEmpty()) {
            return 0L;
        } else {
            long total = 0L;
            // A startTime of 0 means no span is open, so a state stamped at 0 cannot open one.
            long startTime = 0L;
            Iterator it = stateMap.entrySet().iterator();

            // The outer loop body runs once: the inner loop consumes every entry, and then the
            // method returns.
            while(true) {
                long currentTime;
                EventType state;
                while(it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();
                    currentTime = (Long)entry.getKey();
                    state = (EventType)entry.getValue();
                    switch (category.ordinal()) {
                        case 0:
                            // FIRST_FIX, RECOVERED or TRACKING opens a span only if none is open,
                            // so repeated states keep the first start. LOST closes the span.
                            if (state.equals(FixState.FIRST_FIX) || state.equals(FixState.RECOVERED) || state.equals(FixState.TRACKING)) {
                                if (startTime == 0L) {
                                    startTime = currentTime;
                                }
                                continue;
                            }

                            if (state.equals(FixState.LOST)) {
                                long part = TimeFormat.overlapDuration(startTime, currentTime, rangeStart, rangeEnd);
                                total += part;
                                startTime = 0L;
                            }
                        // Case 0 falls through to this shared break. The listed ordinals, and any
                        // ordinal without a case, add nothing.
                        case 1:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        default:
                            break;
                        case 2:
                            // Screen OFF restarts the span every time, so with two OFF states the
                            // later start counts, and ON closes the span. With OFF at 100, ON at
                            // 400, OFF at 700 and a session end of 900, the spans 100 to 400 and
                            // 700 to 900 go to overlapDuration.
                            if (state.equals(ScreenState.OFF)) {
                                startTime = currentTime;
                                continue;
                            }

                            if (state.equals(ScreenState.ON)) {
                                long part = TimeFormat.overlapDuration(startTime, currentTime, rangeStart, rangeEnd);
                                total += part;
                                startTime = 0L;
                            }
                            break;
                        case 3:
                            // NO_SATELLITE, SHADOW and DEEP_INDOOR open a span unless one is
                            // already open. MILD_INDOOR and OUTDOOR close it, and any other value
                            // leaves it as it is.
                            if (!state.equals(SessionState.NO_SATELLITE) && !state.equals(SessionState.SHADOW) && !state.equals(SessionState.DEEP_INDOOR)) {
                                if (state.equals(SessionState.MILD_INDOOR) || state.equals(SessionState.OUTDOOR)) {
                                    long part = TimeFormat.overlapDuration(startTime, currentTime, rangeStart, rangeEnd);
                                    total += part;
                                    startTime = 0L;
                                }
                            } else if (startTime == 0L) {
                                startTime = currentTime;
                            }
                            break;
                        case 5:
                            // Folder CLOSE restarts the span and OPEN closes it.
                            if (!state.equals(FolderState.CLOSE)) {
                                if (state.equals(FolderState.OPEN)) {
                                    long part = TimeFormat.overlapDuration(startTime, currentTime, rangeStart, rangeEnd);
                                    total += part;
                                    startTime = 0L;
                                }
                            } else {
                                startTime = currentTime;
                            }
                            break;
                        case 10:
                            // JAMMER restarts the span and JAMMER_OFF closes it.
                            if (!state.equals(JammerState.JAMMER)) {
                                if (state.equals(JammerState.JAMMER_OFF)) {
                                    long part = TimeFormat.overlapDuration(startTime, currentTime, rangeStart, rangeEnd);
                                    total += part;
                                    startTime = 0L;
                                }
                            } else {
                                startTime = currentTime;
                            }
                    }
                }

                // A state still open at the end of the map lasts until the session ends
                if (startTime != 0L) {
                    currentTime = TimeFormat.overlapDuration(startTime, session.endTime, rangeStart, rangeEnd);
                    total += currentTime;
                }

                return total;
            }
        }
    }

    /**
     * Summarises a non-empty list of ILocationRequestInfo into string fields; an empty list throws
     * NoSuchElementException from getLast. The package, version, provider and interval come from
     * the last request. RT_RUN is the last request time minus the first, and LS_CNT counts
     * listener-type requests. Requests at 1000 and 4000 give an RT_RUN of 3000.
     */
    public static HashMap buildRequestSummary(LinkedList requests) {
        HashMap summary = new HashMap();
        long runtime = ((ILocationRequestInfo)requests.getLast()).getRequestTime()
                - ((ILocationRequestInfo)requests.getFirst()).getRequestTime();
        ILocationRequestInfo lastInfo = (ILocationRequestInfo)requests.getLast();
        summary.put("PK_NAM", lastInfo.getPackageName());
        summary.put("PK_VER", lastInfo.getVersionName());
        summary.put("LP_INF", lastInfo.getProvider());
        summary.put("RQ_INT", String.valueOf(lastInfo.getInterval()));
        summary.put("RT_RUN", String.valueOf(runtime));
        int listenerCount = 0;

        for (Object req : requests) {
            if (((ILocationRequestInfo) req).isListenerType()) {
                ++listenerCount;
            }
        }

        summary.put("LS_CNT", String.valueOf(listenerCount));
        return summary;
    }

    /**
     * Returns the time of the first SATELLITE state, in key order, that GpsSession.isLostStage
     * accepts and that comes more than 5000 ms after the session start; if none qualifies, it
     * returns the session start. The map values must be SessionState. With a start of 1000 and
     * such states at 3000 and 8000, 3000 is too early and 8000 is returned.
     */
    public static long findOpenSkyTime(GpsSession session) {
        Iterator iterator = ((ConcurrentSkipListMap)session.getStateMap(EventCategory.SATELLITE)).entrySet().iterator();
        Map.Entry entry;
        do {
            if (!iterator.hasNext()) {
                return session.startTime;
            }

            entry = (Map.Entry)iterator.next();
        } while(!GpsSession.isLostStage((SessionState)entry.getValue()) || (Long)entry.getKey() <= session.startTime + 5000L);

        return (Long)entry.getKey();
    }
}
