/*
 * Static wrappers over android.util.Log, plus one check of the time to first fix of a GPS session.
 * String.valueOf turns a null message into the text "null" before it is logged. The class holds no
 * state, and nothing can create an instance of it.
 */
package android.support.v4.media.session;

import android.util.Log;

/**
 * The service's logger: every part logs through it, to android.util.Log. Calls without a tag log
 * under the service's own tag.
 */
public final class FlpLog {
    private static final String TAG = "NSFLP";

    /**
     * The constructor is private so that the class can only be used through its static methods.
     */
    private FlpLog() {
    }

    /** Debug. */
    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /** Debug with a tag. */
    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /** Error. */
    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** Info. */
    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /** Info without a tag. */
    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /** Warning. */
    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /** Long TTFF: a first fix after more than 20 s, or at least 20 s of session without one. */
    public static boolean isLongTtff(session.GpsSession session) {
        long ttff = session.getTimeToFirstFix();
        // A ttff of -1 means the session has no fix yet, so the session length decides instead:
        // 25000 ms without a fix counts as long. A fix at exactly 20000 ms does not count, because
        // that branch uses a strict greater-than.
        return ttff == -1L ? session.getDuration() >= 20000L : ttff > 20000L;
    }
}
