/*
 * Static helpers that write error and info lines to the Android log, prefixing each tag with a
 * fixed library marker; error tags also carry an [E] marker.
 */
package app.brimevia;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

public abstract class ScpmLog {
    public static final boolean IS_ENG_BUILD = "eng".equals(Build.TYPE);

    public static void logError(String tag, String message) {
        Locale locale = Locale.US;
        String fullMessage = message + " ";
        Log.e("[SCPMLIB_1.0.0][E]" + tag, fullMessage);
    }

    /**
     * Null messages are skipped, so no info line is written for them.
     */
    public static void logInfo(String tag, String message) {
        if (message != null) {
            Log.i("[SCPMLIB_1.0.0]" + tag, message);
        }
    }
}
