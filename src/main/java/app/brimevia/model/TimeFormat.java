/*
 * Stateless formatting and arithmetic helpers shared by the dumps and the bigdata logs.
 * Elapsed-realtime stamps are turned into wall-clock text by shifting them with the current gap
 * between the two clocks. So a stamp taken before a wall-clock change is printed with the gap as
 * it is now. format(long) produces codes that mark their own end, which formatHistory joins
 * directly to item keys. The list helpers take raw Lists and cast each element to Number.
 */
package app.brimevia.model;

import android.location.Location;
import android.os.SystemClock;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static text helpers for the dumps and the bigdata logs: time stamps, durations, averages and the
 * compact number code.
 */
public final class TimeFormat {

    /** Shared number format for log values such as altitude, speed and accuracy. */
    public static final DecimalFormat decimalFormat = new DecimalFormat("#.##");

    private TimeFormat() {
    }

    /**
     * Compact code of a number: base 26, the leading digits as 'a'..'z' and the last digit as
     * 'A'..'Z', so each code ends at its capital letter and codes can be joined without a
     * separator. Negative values get a leading '-'. For example 0 is "A", 25 is "Z", 27 is "bB".
     */
    public static String format(long value) {
        StringBuilder sb = new StringBuilder();
        long rest = Math.abs(value);
        // Digits are built least significant first and the string is reversed at the end, so the
        // capital letter for the lowest digit ends up last. For 27: 27 % 26 = 1 gives 'B', then
        // the remaining 1 gives 'b', and the reversal yields "bB".
        sb.append((char) ('A' + (int) (rest % 26)));
        rest /= 26;
        while (rest > 0) {
            sb.append((char) ('a' + (int) (rest % 26)));
            rest /= 26;
        }
        // The '-' is appended before the reversal so that it ends up in front: -27 gives "-bB".
        if (value < 0) {
            sb.append('-');
        }
        return sb.reverse().toString();
    }

    /** An elapsed-realtime stamp as wall-clock text in the given pattern. */
    public static String format(long elapsedTime, String pattern) {
        // Wall time = current wall clock - current elapsed realtime + stamp. For example, a stamp
        // 5000 ms older than now prints the wall-clock time of 5 s ago.
        long wallTime = System.currentTimeMillis() - SystemClock.elapsedRealtime() + elapsedTime;
        // A new SimpleDateFormat is made on each call, with Locale.US so that digits and
        // separators do not follow the device locale.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(wallTime));
    }

    /** A wall-clock time (System.currentTimeMillis) as text. */
    public static String formatTime(long wallTime) {
        return new SimpleDateFormat("MM-dd.HH:mm:ss.SSS", Locale.US).format(new Date(wallTime));
    }

    /** The elapsed-realtime stamp time, seen from the elapsed-realtime now, as wall-clock text. */
    public static String formatTime(long now, long time) {
        // now and time are both elapsed-realtime values, and their difference is taken back from
        // the current wall clock. For example, now 10000 and time 4000 print the wall-clock time
        // of 6 s ago.
        return formatTime(System.currentTimeMillis() - now + time);
    }

    /** Milliseconds as whole seconds text. */
    public static String formatDuration(long millis) {
        // Integer division truncates: 1999 ms gives "1".
        return String.valueOf(millis / 1000L);
    }

    public static int toSeconds(long millis) {
        return (int) (millis / 1000L);
    }

    /**
     * The part of [start, end] that lies inside [rangeStart, rangeEnd], never negative. A start of
     * 0 is a span that was never opened (the callers' convention), so it has no part.
     */
    public static long overlapDuration(long start, long end, long rangeStart, long rangeEnd) {
        // The check for start 0 comes before the clamp, so an unopened span returns 0 whatever end
        // holds.
        if (start == 0L) {
            return 0L;
        }
        // Example: the span [100, 500] inside the range [300, 1000] gives min(500, 1000) -
        // max(100, 300) = 200. Spans that do not meet give a negative difference, which is clamped
        // to 0.
        return Math.max(Math.min(end, rangeEnd) - Math.max(start, rangeStart), 0L);
    }

    /** total / count, 0 when count is 0. */
    public static long average(long count, long total) {
        // Integer division truncates, so 3 items totalling 10 give 3.
        return count == 0 ? 0L : total / count;
    }

    /** Mean of a list of numbers, 0 for an empty list. */
    public static double average(List values) {
        if (values.isEmpty()) {
            return 0.0d;
        }
        double sum = 0.0d;
        for (Object value : values) {
            // Each element must be a Number: any other type throws ClassCastException, and a null
            // element throws NullPointerException.
            sum += ((Number) value).doubleValue();
        }
        return sum / values.size();
    }

    /** Population standard deviation of a list of numbers, 0 for an empty list. */
    public static double standardDeviation(List values) {
        if (values.isEmpty()) {
            return 0.0d;
        }
        // The sum is divided by n, not n - 1. For example, {2, 4} has mean 3 and deviation 1.
        double mean = average(values);
        double sum = 0.0d;
        for (Object value : values) {
            double diff = ((Number) value).doubleValue() - mean;
            sum += diff * diff;
        }
        return Math.sqrt(sum / values.size());
    }

    /** Horizontal accuracy in metres. */
    public static float accuracyOf(Location location) {
        return location.getAccuracy();
    }

    /** Speed in km/h. */
    public static float getSpeed(Location location) {
        // Location speed is in m/s, and the factor 3.6 converts it: 10 m/s gives 36 km/h.
        return location.getSpeed() * 3.6f;
    }

    /** "key=value" pairs joined by ','. */
    public static String toLogString(Map map) {
        StringBuilder sb = new StringBuilder();
        // Entries come out in the map's iteration order, and an empty map gives "".
        for (Object entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            Map.Entry e = (Map.Entry) entry;
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * History of ReportableItems between from and to: the state in force at from (offset 0, its
     * key), then each change as the coded offset from the previous line and the difference. One
     * line each; "" when nothing is in force or changes.
     */
    public static String formatHistory(Collection items, long from, long to) {
        StringBuilder sb = new StringBuilder();
        ReportableItem previous = null;
        // previousTime starts at from, so the offset of the first change is counted from the start
        // of the window.
        long previousTime = from;
        boolean started = false;
        // Items are expected in timestamp order, because the loop stops at the first item later
        // than to.
        for (Object object : items) {
            ReportableItem item = (ReportableItem) object;
            if (item == null) {
                continue;
            }
            long time = item.getTimestamp();
            if (time > to) {
                break;
            }
            // Items at or before from only move the baseline forward, so the last one of them is
            // the state in force at from.
            if (time <= from) {
                previous = item;
                continue;
            }
            // The baseline line is written once, just before the first item inside the window.
            if (!started && previous != null) {
                sb.append(format(0L)).append(previous.getKey()).append('\n');
            }
            started = true;
            // Items that differsFrom reports as equal are skipped and do not move previousTime, so
            // the next offset still counts from the last printed change. previous may be null here
            // when nothing came before from.
            if (!item.differsFrom(previous)) {
                continue;
            }
            // Example: from 1000, a baseline at 900 and a change at 1030 give "A<key>" and then
            // "bE<difference>", since 30 = 1 * 26 + 4.
            sb.append(format(time - previousTime));
            // With no earlier state there is nothing to compare with, so the full key is printed.
            sb.append(previous == null ? item.getKey() : item.describeDifference(previous)).append('\n');
            previous = item;
            previousTime = time;
        }
        // When nothing changed inside the window, only the baseline line is written; with no
        // baseline either, the result is "".
        if (!started && previous != null) {
            sb.append(format(0L)).append(previous.getKey()).append('\n');
        }
        return sb.toString();
    }

    /**
     * The policy package sets stay in their encoded form (see LocationPolicy): lookups compare
     * encoded keys. Returns a copy, or an empty set for null.
     */
    public static Set parsePackages(Set encoded) {
        // The copy is a new HashSet, so callers can change it without touching the encoded set
        // they passed in.
        return encoded == null ? new HashSet() : new HashSet(encoded);
    }
}
