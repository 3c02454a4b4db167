/*
 * Lazily created process-wide wrapper over the private "ns-pref" SharedPreferences file. It reads
 * and writes single strings, logging each access, and stores string sets of log lines. Each line
 * starts with epoch milliseconds before the first comma. Before saving, pruneExpiredLogs drops
 * lines older than seven days or with a bad time prefix, and saveLogs then writes an empty set if
 * the remaining total is over 102400.
 */
package app.brimevia.model;

import app.filter.ValueExtractor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

public final class LogPrefs {
    public static final Object LOCK = new Object();
    /**
     * volatile makes the double-checked null test in getInstance see a fully constructed object.
     */
    public static volatile LogPrefs instance;
    public final SharedPreferences prefs;

    public LogPrefs(Context context) {
        String logMessage = "constructor";
        android.support.v4.media.session.FlpLog.debug(logMessage);
        SharedPreferences preferences = context.getSharedPreferences("ns-pref", Context.MODE_PRIVATE);
        this.prefs = preferences;
    }

    /**
     * The first Context passed wins; later calls return the same instance and ignore their
     * argument.
     */
    public static LogPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new LogPrefs(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only the text before the first comma is parsed. Example: with now at 1,000,000,000, an entry
     * "400,000,000,x" has a gap of 600,000,000, which is within 604,800,000, so it is kept; an
     * entry stamped 300,000,000 is dropped. The input set is not modified.
     */
    public static HashSet pruneExpiredLogs(Set logs) {
        int size = logs.size();
        HashSet kept = new HashSet();
        long now = System.currentTimeMillis();

        Iterator iterator = logs.iterator();
        while (iterator.hasNext()) {
            Object entry = iterator.next();

            try {
                long time = Long.parseLong(((String) entry).split(",", 2)[0]);
                long gap = now - time;
                // One future-dated entry makes the method return an empty set, discarding even
                // entries already kept.
                if (gap < 0L) {
                    android.support.v4.media.session.FlpLog.error("SharedPreferences_FLP",
                            "time gap cannot be 0 in normal case, clear all");
                    return new HashSet();
                }
                // Entries older than seven days are dropped
                if (gap > 604800000L) {
                    continue;
                }
            } catch (NumberFormatException | PatternSyntaxException exception) {
                String message = "continue by " + exception;
                android.support.v4.media.session.FlpLog.error("SharedPreferences_FLP", message);
                continue;
            }
            kept.add(entry);
        }

        android.support.v4.media.session.FlpLog.info("SharedPreferences_FLP", "removeExpiredLogs, " + size + " to " + kept.size());

        return kept;
    }

    public final String readValue(String key) {
        // A missing key returns the text "notFound", not null, so callers must compare against
        // that string.
        String value = this.prefs.getString(key, "notFound");
        String tag = "SharedPreferences_FLP";
        String message = "read[" + key + "," + value + "]";
        android.support.v4.media.session.FlpLog.info(tag, message);
        return value;
    }

    public final void writeValue(String key, String value) {
        String tag = "SharedPreferences_FLP";
        String message = "write[" + key + "," + value + "]";
        android.support.v4.media.session.FlpLog.info(tag, message);
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        // apply() writes to disk in the background and returns at once.
        editor.apply();
    }

    /**
     * The stored set is the pruned copy, not the argument. The figures from ValueExtractor(1) are
     * summed over the pruned entries, and if the total exceeds 102400 the key is saved as an empty
     * set, losing every entry.
     */
    public final void saveLogs(String key, HashSet logs) {
        SharedPreferences.Editor editor = this.prefs.edit();
        HashSet<String> kept = pruneExpiredLogs(logs);
        long totalSize = kept.stream().mapToInt(new ValueExtractor(1)).sum();
        if (totalSize > 102400L) {
            String tag = "SharedPreferences_FLP";
            String message = "Log size is over limit [102400 bytes < " + totalSize + " bytes]";
            android.support.v4.media.session.FlpLog.error(tag, message);
            kept = new HashSet();
        }

        Set<String> values = (Set<String>) kept;
        editor.putStringSet(key, values);
        editor.apply();
    }
}
