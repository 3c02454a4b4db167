/*
 * Builds the compact text dumps of location activity. dumpSessions encodes SUPL, trigger and
 * download sessions as delta-timed records. buildDumpData merges request history with sessions
 * into time-ordered records and puts a request-id table in front of them. formatStatsReport
 * renders aggregated GNSS counters as labelled lines, and buildGnssNlpStats pairs collected GNSS
 * stats with NLP source counts. Both session encoders use the same scheme: each record starts with
 * '#', times are written as deltas from the previous record or event, and a newline is added
 * between records each time the output passes another 2048 characters. The request-id map is built
 * once per dump and handed to formatAppRequest and formatState, so every mention of a request in
 * one dump carries the same number.
 */
package app.location;

import app.collections.BoundedDeque;
import app.control.FunctionDispatcher;
import app.control.LocationStatsCollector;
import app.control.TimePredicate;
import app.filter.LongExtractor;
import app.filter.MappingFunction;
import app.filter.NlpMonitor;
import app.filter.RequestFilter;
import app.location.collect.EntryCollector;
import app.location.collect.LocationPairMapper;
import app.location.collect.ResultMapper;
import app.log.CodeNames;
import app.log.MapEntryWriter;
import app.brimevia.model.LogCategory;
import app.brimevia.model.StatusSingleton;
import app.brimevia.model.TimeFormat;
import app.state.EventCategory;
import app.state.EventType;
import app.supl.SuplSession;
import gnss2.GnssStats;
import gnss2.SessionCounters;
import locationhelper.LocationHelper;
import location.request.LocationRequestProxy;
import session.GpsSession;
import session.SessionSnapshot;
import session.TimedSession;
import session2.IzatDownloadSession;
import session2.TriggerSession;

import android.content.Context;

import com.sec.location.nsflp2.manager.FrameworkManager;
import com.sec.location.nsflp2.manager.ManagerRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public final class GnssDumpBuilder {
    /**
     * Read only by buildGnssNlpStats, which uses it to look up the framework manager and the stats
     * collector for this application.
     */
    public final Context context;

    /**
     * Mode 1 logs and stores the context without the null check. Every other mode passes the
     * context through LocationHelper.checkNonNullParameter before storing it.
     */
    public GnssDumpBuilder(Context context, int mode) {
        switch (mode) {
            case 1:
                android.support.v4.media.session.FlpLog.debug("constructor");
                this.context = context;
                return;
            default:
                LocationHelper.checkNonNullParameter(context, "mAppContext");
                this.context = context;
                return;
        }
    }

    /**
     * An empty deque gives an empty string rather than a lone newline. Only SuplSession,
     * TriggerSession and IzatDownloadSession elements are written. Each one becomes a '#' header,
     * followed by '/'-separated "delta,code" pairs for its events.
     */
    public static String dumpSessions(BoundedDeque sessions, long dumpStartTime, long nextSessionStartTime) {
        if (sessions.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The cut-off doubles as the base for the first record's delta. For example, dumpStartTime
        // 1000 and nextSessionStartTime 5000 give 4000, so a session starting at 4500 is written
        // with delta 500 and one starting at 3900 is skipped.
        long threshold = nextSessionStartTime - dumpStartTime;
        Iterator iterator = sessions.iterator();
        long prevStartTime = threshold;
        // Counts the 2048-character blocks already passed. The break is only checked before a
        // record, so a record is never split, but one long record can push a line past the limit.
        int lineCount = 1;
        while (iterator.hasNext()) {
            Object session = iterator.next();
            // Break the output into lines of roughly 2048 characters
            if (sb.length() >= lineCount * 2048) {
                sb.append('\n');
                lineCount++;
            }
            long startTime;
            Map events;
            if (session instanceof SuplSession) {
                SuplSession suplSession = (SuplSession) session;
                startTime = suplSession.startTime;
                if (startTime < threshold) {
                    android.support.v4.media.session.FlpLog.debug("Skip the session started before dump start time");
                    continue;
                }
                sb.append('#');
                sb.append(TimeFormat.format(startTime - prevStartTime));
                sb.append(',');
                // The server-trigger flag is written as 1 or 0.
                sb.append(TimeFormat.format(suplSession.isServerTrigger() ? 1L : 0L));
                sb.append(',');
                // Time to position is measured from the session start and only for successful
                // sessions. A failed session writes 0.
                sb.append(TimeFormat.format(suplSession.isSuccess() ? suplSession.posTime - startTime : 0L));
                sb.append('/');
                events = suplSession.stateHistory;
            } else if (session instanceof TriggerSession) {
                TriggerSession triggerSession = (TriggerSession) session;
                startTime = triggerSession.startTime;
                if (startTime < threshold) {
                    android.support.v4.media.session.FlpLog.debug("Skip the session started before dump start time");
                    continue;
                }
                sb.append('#');
                sb.append(TimeFormat.format(startTime - prevStartTime));
                sb.append(',');
                // The success time counts from the session start only when the session was
                // injected; otherwise 0 is written.
                sb.append(TimeFormat.format(triggerSession.isInjected() ? triggerSession.successTime - startTime : 0L));
                sb.append('/');
                events = triggerSession.events;
            } else {
                // Any other element type is skipped without touching prevStartTime, so it leaves
                // no gap in the deltas.
                if (!(session instanceof IzatDownloadSession)) {
                    continue;
                }
                IzatDownloadSession izatDownloadSession = (IzatDownloadSession) session;
                startTime = izatDownloadSession.startTime;
                if (startTime < threshold) {
                    android.support.v4.media.session.FlpLog.debug("Skip the session started before dump start time");
                    continue;
                }
                sb.append('#');
                sb.append(TimeFormat.format(startTime - prevStartTime));
                sb.append('/');
                // A download session has a single event, its status stamped at its own start time,
                // so that event's delta is always 0.
                events = Collections.singletonMap(izatDownloadSession.startTime, izatDownloadSession.status);
            }
            // Only written sessions move the base, so a skipped session never shifts the next
            // record's delta.
            prevStartTime = startTime;
            Iterator entries = events.entrySet().iterator();
            // Event deltas chain from the session start. Events at start+100 and start+250 are
            // written as 100 and 150.
            long prevEventTime = prevStartTime;
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                long longValue = (Long) entry.getKey();
                EventType eventType = (EventType) entry.getValue();
                long delta = longValue - prevEventTime;
                // An event earlier than the last written one is dropped, and prevEventTime keeps
                // its value, so the next delta is still measured from the last event that was
                // written.
                if (delta < 0L) {
                    continue;
                }
                sb.append(TimeFormat.format(delta));
                sb.append(',');
                // Codes are shifted up by one so that a null event type can be written as 0.
                sb.append(TimeFormat.format(eventType != null ? eventType.getCode() + 1 : 0L));
                sb.append("/");
                prevEventTime = longValue;
            }
            // Strips the '/' left after the last event, or after the header when no event was
            // written.
            if (sb.toString().endsWith("/")) {
                sb.setLength(sb.length() - 1);
            }
        }
        // The dump always ends with a newline.
        return sb.append('\n').toString();
    }

    /**
     * A request whose key is not in the table gets id 0. The result is the formatted constant 5,
     * then the id, then '_' and the formatted interval.
     */
    public static String formatAppRequest(LocationRequestProxy request, Map requestIds) {
        Integer id = (Integer) requestIds.get(request.buildKey());
        Integer resolvedId = id == null ? Integer.valueOf(0) : id;
        return TimeFormat.format(5) + TimeFormat.format(resolvedId.intValue()) + "_"
                + TimeFormat.format(request.getInterval());
    }

    /**
     * APP events are cast to a request and written with their id. Any other category is written as
     * ordinal+1 followed by event code+1, with 0 for a null event. Ordinal 2 with code 3, for
     * example, gives the formatted values 3 and 4 back to back.
     */
    public static String formatState(EventCategory eventCategory, EventType eventType, Map requestIds) {
        if (eventCategory == EventCategory.APP) {
            return formatAppRequest((LocationRequestProxy) eventType, requestIds);
        }
        return new StringBuilder().append(TimeFormat.format(eventCategory.ordinal() + 1))
                .append(TimeFormat.format(eventType == null ? 0L : eventType.getCode() + 1)).toString();
    }

    /**
     * With no sessions at all, the report is a single "No GNSS sessions" line. Otherwise it writes
     * the OPENSKY, INDOOR, OTHERS, SUPL, XTRA and ERROR lines. Flags from LocationHelper decide
     * the chip-specific fields, the IZAT and AP XTRA lines and the Assert count.
     */
    public static String formatStatsReport(SessionCounters stats) {
        StringBuilder builder = new StringBuilder();
        if (stats.sessionCount == 0) {
            return builder.append("- No GNSS sessions\n").toString();
        }
        builder.append("[OPENSKY] AvgTTF=");
        // The open-sky average pools the two fix buckets and the long non-fix bucket. Counts
        // 2+1+1 and TTF sums 3000+2000+1000 are passed as 4 and 6000.
        builder.append(TimeFormat.average(stats.bothCount + stats.firstOnlyCount + stats.neitherCount,
                stats.bothDuration + stats.firstOnlyDuration + stats.neitherDuration));
        builder.append(" / FixShortAvgTTF=");
        // The two boolean arguments pick the bucket named by the label just before them:
        // (true,true) FixShort, (true,false) FixOthers, (false,true) NonFixShort and (false,false)
        // NonFixOthers.
        builder.append(stats.getDuration(true, true));
        builder.append(" (");
        builder.append(stats.getCount(true, true));
        builder.append(" sessions) / FixOthersAvgTTF=");
        builder.append(stats.getDuration(true, false));
        builder.append(" (");
        builder.append(stats.getCount(true, false));
        builder.append(" sessions) / NonFixShortAvgDur=");
        builder.append(stats.getDuration(false, true));
        builder.append(" (");
        builder.append(stats.getCount(false, true));
        builder.append(" sessions) / NonFixOthersAvgDur=");
        builder.append(stats.getDuration(false, false));
        builder.append(" (");
        builder.append(stats.getCount(false, false));
        builder.append(" sessions)\n[INDOOR] AvgTTF=");
        builder.append(stats.getSessionTime(true));
        builder.append(" (");
        builder.append(stats.flaggedSessionCount);
        builder.append(" sessions) / NonFixAvgDur=");
        builder.append(stats.getSessionTime(false));
        builder.append(" (");
        builder.append(stats.unflaggedSessionCount);
        builder.append(" sessions)\n[OTHERS] Mixed=");
        builder.append(stats.unmatchedSessionCount);
        builder.append(" / Unknown=");
        builder.append(stats.singleStateSessionCount);
        builder.append("\n[SUPL] Trigger=");
        builder.append(stats.suplSessionCount);
        builder.append(" / ServerTrigger=");
        builder.append(stats.suplTriggerCount);
        builder.append(" / Success=");
        builder.append(stats.suplTriggerSuccessCount);
        builder.append(" / MajorFail=");
        builder.append(stats.suplTriggerTopError);
        builder.append("  (");
        builder.append(stats.suplTriggerTopErrorCount);
        builder.append(" counts) / DataFail=");
        builder.append(stats.suplTopError);
        builder.append("  (");
        builder.append(stats.suplTopErrorCount);
        builder.append(" counts)\n[XTRA] Trigger=");
        builder.append(stats.xtraDownloadCount);
        builder.append(" / Success=");
        builder.append(stats.xtraDownloadSuccessCount);
        builder.append(" / MajorFail=");
        builder.append(stats.xtraTopError);
        builder.append(" (");
        builder.append(stats.xtraTopErrorCount);
        builder.append(" counts) / Last Success Session Time=");
        builder.append(TimeFormat.format(stats.xtraLastSuccessTime, "yyyy-MM-dd.HH:mm:ss.SSS"));
        // On this chip flag, the success time is followed by the data type and file name, with
        // UNKNOWN printed for either field when it is null.
        boolean sgeeSupported = LocationHelper.lsiChipset;
        String unknown = "UNKNOWN";
        if (sgeeSupported) {
            builder.append(" / Last Success Sgee Download Time=");
            String downloadTime = stats.xtraLastSuccessDataType;
            builder.append(downloadTime == null ? "UNKNOWN" : downloadTime);
            builder.append(" / Last Success Sgee File Name=");
            String fileName = stats.xtraLastSuccessFileName;
            builder.append(fileName == null ? "UNKNOWN" : fileName);
        }
        builder.append(" / Last Fail Session Time=");
        builder.append(TimeFormat.format(stats.xtraLastFailTime, "yyyy-MM-dd.HH:mm:ss.SSS"));
        // Same pair of fields for the last failed download, again falling back to UNKNOWN.
        if (LocationHelper.lsiChipset) {
            builder.append(" / Last Fail Sgee Download Time=");
            String downloadTime = stats.xtraLastFailDataType;
            builder.append(downloadTime == null ? "UNKNOWN" : downloadTime);
            builder.append(" / Last Fail Sgee File Name=");
            String fileName = stats.xtraLastFailFileName;
            builder.append(fileName != null ? fileName : unknown);
        }
        // The integrity time is added only under the other chip flag, and it sits on the same XTRA
        // line.
        if (LocationHelper.qcChipset) {
            builder.append(" / Last Integrity Time=");
            builder.append(TimeFormat.format(stats.integrityTime, "yyyy-MM-dd.HH:mm:ss.SSS"));
        }
        builder.append("\n");
        // appendTime writes a time and then the label passed to it. Each call therefore also
        // starts the next field, and the last call ends the AP XTRA line. With the flag off, both
        // lines are left out entirely.
        if (LocationHelper.izatSupported) {
            builder.append("[IZAT XTRA] Trigger=");
            builder.append(stats.izatDownloadCount);
            builder.append(" / Success=");
            builder.append(stats.izatDownloadSuccessCount);
            builder.append(" / MajorFail=");
            builder.append(stats.izatTopError);
            builder.append(" (");
            builder.append(stats.izatTopErrorCount);
            builder.append(" counts) / Last Success Session Time=");
            CodeNames.appendTime("yyyy-MM-dd.HH:mm:ss.SSS", stats.izatLastSuccessTime, builder, " / Last Fail Session Time=");
            CodeNames.appendTime("yyyy-MM-dd.HH:mm:ss.SSS", stats.izatLastFailTime, builder, "\n[AP XTRA] Trigger=");
            builder.append(stats.appInjectCount);
            builder.append(" / Success=");
            builder.append(stats.appInjectSuccessCount);
            builder.append(" / MajorFail=");
            builder.append(stats.appInjectTopError);
            builder.append(" (");
            builder.append(stats.appInjectTopErrorCount);
            builder.append(" counts) / Last Success Session Time=");
            CodeNames.appendTime("yyyy-MM-dd.HH:mm:ss.SSS", stats.appInjectLastSuccessTime, builder, " / Last Fail Session Time=");
            CodeNames.appendTime("yyyy-MM-dd.HH:mm:ss.SSS", stats.appInjectLastFailTime, builder, "\n");
        }
        builder.append("[ERROR] AvgLongTTFF=");
        // The long-TTFF average divides fixSessionTime by fixSessionCount, the same count printed
        // beside it.
        builder.append(TimeFormat.average(stats.fixSessionCount, stats.fixSessionTime));
        builder.append(" (");
        builder.append(stats.fixSessionCount);
        builder.append(" sessions) / LongTunnel=");
        builder.append(stats.longTunnelCount);
        builder.append(" (Total tunnel=");
        builder.append(stats.tunnelCount);
        builder.append(")");
        // The Assert count appears only when the helper level is 3 or higher.
        if (LocationHelper.getLevel() >= 3) {
            builder.append(" / Assert=");
            builder.append(stats.assertCount);
        }
        return builder.append("\n").toString();
    }

    /**
     * Stack frames are joined with '/' after the exception text. The loop stops after the first
     * frame that pushes the length over 400, so the result can run past 400 by one frame. An
     * exception with no frames returns only its toString.
     */
    public static String formatException(Exception exception) {
        StringBuilder builder = new StringBuilder(exception.toString());
        for (StackTraceElement element : exception.getStackTrace()) {
            builder.append("/");
            builder.append(element.toString());
            if (builder.length() > 400) {
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Returns an empty string when both inputs are empty. Every element of history and sessions is
     * cast to TimedSession in the loop, so both must hold only that type. Elements are sorted by a
     * long key taken from each one, and each becomes one '#' record.
     */
    public final String buildDumpData(long startTime, long endTime, ConcurrentLinkedDeque history, BoundedDeque sessions) {
        boolean historyEmpty = history.isEmpty();
        String requestTable = "";
        if (historyEmpty && sessions.isEmpty()) {
            return "";
        }
        ArrayList arrayList = new ArrayList<>();
        arrayList.addAll(history);
        arrayList.addAll(sessions);
        arrayList.sort(Comparator.comparingLong(new LongExtractor(6)));
        int lineCount = 1;
        // The counter starts at 1, so assigned ids begin at 1 and 0 stays free for keys that
        // formatAppRequest cannot find.
        AtomicInteger atomicInteger = new AtomicInteger(1);
        // Assigns a running id to every distinct request key
        Map requestIds = (Map) arrayList.stream().map(new FunctionDispatcher(2, this)).flatMap(new MappingFunction(11))
                .map(new MappingFunction(6)).distinct()
                .collect(Collectors.toMap(new MappingFunction(7), new FunctionDispatcher(1, atomicInteger)));
        // The table is built only when some id exists. Its filtered entries are joined by '/' and
        // placed directly in front of the records.
        if (!requestIds.isEmpty()) {
            requestTable = (String) requestIds.entrySet().stream().filter(new RequestFilter(18))
                    .map(new MappingFunction(10)).collect(Collectors.joining("/"));
        }
        // The reference begins at endTime - startTime and then moves to each record's reference.
        // Offsets are therefore gaps between consecutive records: a reference of 10000 and a start
        // of 12000 give offset 2000, and the next session starting at 11000 gets offset 0.
        long refTime = endTime - startTime;
        StringBuilder sb = new StringBuilder();
        for (TimedSession timedSession : (ArrayList<TimedSession>) arrayList) {
            if (sb.length() >= lineCount * 2048) {
                sb.append('\n');
                lineCount++;
            }
            // A session that began before the reference is described by its interval, mode and
            // states as they stood at the reference time.
            long sessionRefTime = Math.max(refTime, timedSession.startTime);
            String offset = TimeFormat.format(sessionRefTime - refTime);
            String interval = TimeFormat.format(timedSession.intervalAt(sessionRefTime));
            String mode = TimeFormat.format(timedSession.modeAt(sessionRefTime));
            long sessionStart = timedSession.startTime;
            // Only the part of the session after the reference is counted. A session starting at
            // 9000 with reference 10000 and duration 5000 is written with 4000.
            long elapsed = sessionStart <= sessionRefTime ? sessionRefTime - sessionStart : 0L;
            String duration = TimeFormat.format(timedSession.getDuration() - elapsed);
            String states;
            // A snapshot record carries only its app request. Other sessions list one state per
            // event category at the reference time, dropping those the filter rejects, joined by
            // commas.
            if (timedSession instanceof SessionSnapshot) {
                states = formatAppRequest(((SessionSnapshot) timedSession).appLocation, requestIds);
            } else {
                states = (String) Arrays.stream(EventCategory.values()).map(new LocationPairMapper(timedSession, sessionRefTime))
                        .filter(new RequestFilter(19)).map(new ResultMapper(0, this, requestIds))
                        .collect(Collectors.joining(","));
            }
            String line = "#" + offset + "," + interval + "," + mode + "," + duration + "," + states;
            // GPS sessions add, after '/', their state and interval changes from the reference
            // time onward. A GPS record with no changes ends in a bare '/'.
            if (timedSession instanceof GpsSession) {
                GpsSession gpsSession = (GpsSession) timedSession;
                StringBuilder lineBuilder = new StringBuilder().append(line).append("/");
                // Maps each change time to the list of formatted states at that time. It is filled
                // from every category's state map and then from the interval history when one
                // exists.
                ConcurrentSkipListMap stateChanges = new ConcurrentSkipListMap<>();
                for (EventCategory eventCategory : EventCategory.values()) {
                    ((ConcurrentSkipListMap) gpsSession.getStateMap(eventCategory)).entrySet().stream()
                            .filter(new TimePredicate(6, sessionRefTime))
                            .forEach(new EntryCollector(this, stateChanges, eventCategory, requestIds));
                }
                ConcurrentSkipListMap intervalHistory = gpsSession.intervalHistory;
                if (intervalHistory != null) {
                    intervalHistory.entrySet().stream().filter(new TimePredicate(7, sessionRefTime))
                            .forEach(new MapEntryWriter(stateChanges, 2));
                }
                ArrayList changeList = new ArrayList<>();
                Iterator iterator = stateChanges.entrySet().stream().sorted(Comparator.comparingLong(new LongExtractor(5)))
                        .toList().iterator();
                // Deltas chain from the reference. When several states share a time, the first one
                // takes the gap and the rest get 0; states A and B at reference+300 are written as
                // 300,A and 0,B.
                long prevTime = sessionRefTime;
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    long longValue = (Long) entry.getKey();
                    for (String state : (List<String>) entry.getValue()) {
                        changeList.add(TimeFormat.format(longValue - prevTime) + "," + state);
                        prevTime = longValue;
                    }
                }
                line = lineBuilder.append(String.join("/", changeList)).toString();
            }
            sb.append(line);
            // The next record's offset is measured from this record's reference.
            refTime = sessionRefTime;
        }
        return requestTable + sb.append('\n').toString();
    }

    /**
     * Periods shorter than 24 hours (86400000 ms) are labelled in seconds, and longer ones are
     * capped to a "Last 24 hours" label. The collected GNSS stats come next, then one NLP line,
     * then a blank line.
     */
    public final String buildGnssNlpStats(long allInterval, long systemTime) {
        StringBuilder sb = new StringBuilder();
        if (allInterval < 86400000L) {
            sb.append(" : Last ");
            sb.append(TimeFormat.toSeconds(allInterval));
            sb.append(" seconds\n");
        } else {
            sb.append(" : Last 24 hours\n");
        }
        // The collector's current GNSS stats are appended through their string form.
        StringBuilder append = sb.append((GnssStats) new LocationStatsCollector(this.context, allInterval, systemTime, 2).current);
        // The NLP monitor belongs to the framework manager that is registered for this builder's
        // context.
        NlpMonitor nlpMonitor = ((FrameworkManager) ManagerRegistry.provider.getManager(this.context)
                .getManager(LogCategory.LOC_FRAMEWORK)).getNlpMonitor();
        StringBuilder sb2 = new StringBuilder("[NLP] WifiFix=");
        sb2.append(nlpMonitor.getSourceCount("wifi"));
        sb2.append(" / CellFix=");
        sb2.append(nlpMonitor.getSourceCount("cell"));
        sb2.append(" / UnknownGms=");
        sb2.append(nlpMonitor.getSourceCount("gms"));
        Map.Entry topEntry = nlpMonitor.getTopEntry();
        // The top package and its count are printed only when the monitor returns an entry.
        if (topEntry != null) {
            sb2.append(" / TopPkg=");
            sb2.append((String) topEntry.getKey());
            sb2.append(" (");
            sb2.append(topEntry.getValue());
            sb2.append(" count)");
        }
        String nlpData = sb2.append("\n").toString();
        return append.append(nlpData).append("\n").toString();
    }
}
