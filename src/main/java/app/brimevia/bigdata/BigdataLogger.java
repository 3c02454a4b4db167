/*
 * Collects location feature events into small in-memory lists, builds a sectioned text report from
 * them, and forwards feature data through a remote callback. recordLog is the entry point: it
 * files a formatted line into the list chosen by the feature's ordinal, then sends the data
 * upstream at most once an hour per feature, using elapsed-realtime stamps kept in lastSentTimes.
 * sendLog adds a version entry, flattens both maps with formatMap and passes the strings to
 * sendToHqm. Nothing reaches the remote side until locationCallback has been assigned.
 */
package app.brimevia.bigdata;

import android.content.Context;
import android.location.INSLocationCallback;
import android.os.RemoteException;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;

import app.collections.BoundedLinkedList;
import app.collections.BoundedSkipListMap;
import app.location.collect.ReportAppender;
import app.brimevia.model.BigdataSink;
import app.brimevia.model.LocationFeature;
import app.brimevia.model.LogPrefs;
import app.brimevia.model.TimeFormat;
import locationhelper.LocationHelper;

public final class BigdataLogger implements BigdataSink {
    /**
     * Fixed set of three features (NSLP, NSPE, XOER), built once in the static block below.
     */
    public static final HashSet SPECIAL_FEATURES;

    static {
        LocationFeature[] nsmaDefs = new LocationFeature[]{
                LocationFeature.NSLP,
                LocationFeature.NSPE,
                LocationFeature.XOER
        };
        SPECIAL_FEATURES = new HashSet<>(Arrays.asList(nsmaDefs));
    }

    /**
     * Maps each feature to the elapsedRealtime of its last send; a missing key means the feature
     * has never been sent, so its first record is sent at once.
     */
    public final HashMap lastSentTimes;
    public final HashMap featureStates;
    /**
     * Each of these lists is created with capacity 10; they feed the matching sections of
     * buildReport.
     */
    public final BoundedLinkedList gnssLogs;
    public final BoundedLinkedList appLogs;
    public final BoundedLinkedList nsflpLogs;
    public final BoundedLinkedList trackLogs;
    public final BoundedSkipListMap assertLogs;
    /**
     * Null until assigned from outside; while null, sendToHqm only writes a debug line.
     */
    public INSLocationCallback locationCallback;
    public final LogPrefs prefs;
    public long startTime;
    /**
     * Filled at construction from the stored "dailyLogs" set, after pruneExpiredLogs drops entries
     * older than seven days or with an unparseable time prefix.
     */
    public final HashSet dailyLogs;

    public BigdataLogger(final Context context) {
        this.lastSentTimes = new HashMap<>();
        this.featureStates = new HashMap<>();
        this.gnssLogs = new BoundedLinkedList(10);
        this.appLogs = new BoundedLinkedList(10);
        this.nsflpLogs = new BoundedLinkedList(10);
        this.trackLogs = new BoundedLinkedList(10);
        this.assertLogs = new BoundedSkipListMap(10);
        String logTag = "BigdataLogger Constructor";
        android.support.v4.media.session.FlpLog.debug(logTag);

        this.prefs = LogPrefs.getInstance(context);
        this.prefs.getClass();
        CopyOnWriteArraySet<String> defaultValues = new CopyOnWriteArraySet<>();
        // An empty set is the default when the key has never been written.
        this.dailyLogs = LogPrefs.pruneExpiredLogs(this.prefs.prefs.getStringSet("dailyLogs", defaultValues));

        this.startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Builds comma-separated "key":"value" pairs with no surrounding braces; null or empty maps
     * give "". Keys and values are cast to String, so other types throw ClassCastException.
     * Example: {a="x y\nz!"} becomes "x y*z!", then "xy*z!", then "xy*z_", giving "a":"xy*z_".
     */
    public static String formatMap(Map values) {
        if (values == null || values.isEmpty()) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            int size = values.size();
            if (size > 0) {
                int count = 0;

                // count is compared with size so that a comma goes between pairs but not after the
                // last one.
                for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
                    String key = (String) entry.getKey();
                    String rawValue = (String) entry.getValue();
                    ++count;
                    builder.append("\"");
                    builder.append(key);
                    builder.append("\":\"");

                    String sanitizedValue;
                    if (rawValue == null) {
                        // StringBuilder appends a null value as the text null, so it still appears
                        // inside the quotes.
                        sanitizedValue = null;
                    } else {
                        String normalized = rawValue.replaceAll("\n", "*");
                        String noSpaces = normalized.replaceAll(" ", "");
                        // Allowed characters are letters, digits and . + - * ( ) : =; anything
                        // else, including the quote, becomes an underscore, so values cannot break
                        // the quoting.
                        String regex = "[^a-zA-Z0-9.+\\-*():=]";
                        sanitizedValue = noSpaces.replaceAll(regex, "_");

                    }
                    builder.append(sanitizedValue);
                    builder.append("\"");
                    if (count != size) {
                        builder.append(",");
                    }
                }
            }

            return builder.toString();
        }
    }

    /**
     * Sections always come in this order. Application, Assert and GNSS are always present, with a
     * placeholder line when empty; TRACK and NSFLP appear only when they have entries.
     */
    public final String buildReport() {
        StringBuilder report = new StringBuilder();

        report.append("[Application]\n");
        BoundedLinkedList apps = this.appLogs;
        if (apps.isEmpty()) {
            report.append(" - No detected applications\n");
        } else {
            apps.forEach(new ReportAppender(report, 2));
        }

        report.append("[Assert]\n");
        // Assertions are kept in a skip-list map, so their values are appended in key order rather
        // than insertion order.
        ConcurrentSkipListMap asserts = this.assertLogs;
        if (asserts.isEmpty()) {
            report.append(" - No detected assertion\n");
        } else {
            Collection values = asserts.values();
            values.forEach(new ReportAppender(report, 3));
        }

        report.append("[GNSS]\n");
        BoundedLinkedList gnss = this.gnssLogs;
        if (gnss.isEmpty()) {
            report.append(" - No detected performance\n");
        } else {
            gnss.forEach(new ReportAppender(report, 4));
        }

        BoundedLinkedList track = this.trackLogs;
        if (!track.isEmpty()) {
            report.append("[TRACK]\n");
            track.forEach(new ReportAppender(report, 5));
        }

        BoundedLinkedList nsflp = this.nsflpLogs;
        if (!nsflp.isEmpty()) {
            report.append("[NSFLP]\n");
            nsflp.forEach(new ReportAppender(report, 6));
        }

        return report.toString();
    }

    /**
     * At least one map must be non-null. The version entry goes into periodicData when present,
     * otherwise into dailyData, so that map must be mutable. If the flattened periodic text is
     * under 1000 UTF-8 bytes, both strings are sent in order (daily, periodic). Otherwise the
     * periodic text goes alone as devLogData with an empty logData. Example: from recordLog,
     * dailyData is null so first is ""; a 1200-byte periodic string is sent as devLogData.
     */
    public final void sendLog(LocationFeature feature, Map dailyData, Map periodicData) {
        if (periodicData == null && dailyData == null) {
            String tag = "BigdataLogger_FLP";
            String message = "Both logData is null, return";
            android.support.v4.media.session.FlpLog.error(tag, message);
            return;
        }
        if (periodicData != null) {
            periodicData.put("NSVER", LocationHelper.featureLevel + "-" + LocationHelper.version);
        } else {
            dailyData.put("NSVER", LocationHelper.featureLevel + "-" + LocationHelper.version);
        }

        String logTag = "BigdataLogger_FLP";
        String message = "send log data to hardware parameter server";
        android.support.v4.media.session.FlpLog.info(logTag, message);
        String first = formatMap(dailyData);
        String second = formatMap(periodicData);
        // The limit is measured in encoded bytes, not characters, so multi-byte text reaches it
        // sooner.
        if (second.getBytes(StandardCharsets.UTF_8).length < 1000) {
            this.sendToHqm(feature, first, second);
        } else {
            this.sendToHqm(feature, second, "");
        }
    }

    /**
     * The feature is passed by enum name. A RemoteException is logged and swallowed with no retry,
     * so the caller cannot tell whether delivery failed.
     */
    public final void sendToHqm(final LocationFeature feature, final String devLogData, final String logData) {
        String variables = "sendLogWithHwParams, feature=" + feature + " / devLogData=" + devLogData + " / logData=" + logData;
        android.support.v4.media.session.FlpLog.debug(variables);
        INSLocationCallback callback = this.locationCallback;
        if (callback != null) {
            try {
                String name = feature.name();
                callback.sendLogToHqm(name, devLogData, logData);
            } catch (RemoteException exception) {
                String tag = "BigdataLogger_FLP";
                String message = "Failed to send log to HqmManager, " + exception;
                android.support.v4.media.session.FlpLog.error(tag, message);
            }
        }
    }

    /**
     * Ordinals map to LocationFeature order: 0, 1, 8 (NSMA, NSMC, NSML) go to appLogs; 2 (NSNR) to
     * trackLogs; 4, 10, 14, 15 (NSTR, ADLT, SHAD, GRND) to gnssLogs, using extra instead of data.
     * Every other feature is stored nowhere but is still sent. Reordering the enum changes this
     * routing.
     */
    public final void recordLog(final long time, final LocationFeature feature, final Map data, final String extra) {
        // Elapsed realtime is used so the hourly gate ignores wall-clock changes; the previous
        // stamp is read before anything is updated.
        long elapsedTime = SystemClock.elapsedRealtime();
        HashMap timestamps = this.lastSentTimes;
        Long lastTimestamp = (Long) timestamps.get(feature);
        String logEntry;

        switch (feature.ordinal()) {
            case 0:
            case 1:
            case 8:
                logEntry = time + "," + feature.name() + "," + TimeFormat.toLogString(data);
                this.appLogs.add(logEntry);
                break;
            case 2:
                logEntry = time + "," + feature.name() + "," + TimeFormat.toLogString(data);
                this.trackLogs.add(logEntry);
                break;
            case 4:
            case 10:
            case 14:
            case 15:
                logEntry = time + "," + feature.name() + "," + extra;
                this.gnssLogs.add(logEntry);
                break;
            default:
                break;
        }

        // A feature is sent at most once per hour
        boolean send = false;
        // Example of the gate: last sent at 1,000,000 ms, a record at 4,600,000 has a gap of
        // exactly 3,600,000 and is not sent; at 4,600,001 it is.
        if (lastTimestamp == null) {
            send = true;
        }
        if (lastTimestamp != null) {
            long elapsedSince = elapsedTime - lastTimestamp;
            if (elapsedSince > (long) 3600000) {
                send = true;
            }
        }

        if (send) {
            // The stamp is updated before sending, so a failed remote send still blocks this
            // feature for the next hour.
            timestamps.put(feature, elapsedTime);
            // Only the periodic slot is filled here; the daily slot is null.
            sendLog(feature, null, data);
        }
    }
}
