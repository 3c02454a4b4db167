/*
 * Logs an uncaught throwable with its thread and every stack frame. It then passes the message and
 * the first frame whose text contains "com.sec.location.nsflp" to AssertManager.handleCrash.
 */
package app.log;

import android.support.v4.media.session.FlpLog;

import com.sec.location.nsflp2.manager.AssertManager;

public final class UncaughtExceptionLogger implements java.lang.Thread.UncaughtExceptionHandler {

    public final AssertManager assertManager;

    public UncaughtExceptionLogger(com.sec.location.nsflp2.manager.AssertManager assertManager) {
        this.assertManager = assertManager;
    }

    @Override
    public final void uncaughtException(java.lang.Thread thread, java.lang.Throwable throwable) {
        java.lang.String message = throwable.toString();
        FlpLog.error("UncaughtExceptionHandler_FLP", "uncaughtException detected, thread=" + thread + " / message=" + message);
        StackTraceElement stackTraces[] = throwable.getStackTrace();
        if (stackTraces.length > 0) {
            FlpLog.error("UncaughtExceptionHandler_FLP", "StackTrace, Size=" + stackTraces.length + " / Msg=" + message);
            java.lang.StackTraceElement targetElement = null;
            for (StackTraceElement elem : stackTraces) {
                java.lang.String value = elem.toString();
                FlpLog.error("UncaughtExceptionHandler_FLP", value);
                // Only the first matching frame is kept. Later matches are still logged but not
                // chosen; with no match, handleCrash gets null.
                if (targetElement == null && value.contains("com.sec.location.nsflp"))
                    targetElement = elem;
            }
            assertManager.handleCrash(message, targetElement);
            return;
        }
        // An empty stack trace logs no frames and reports the crash with a null frame.
        assertManager.handleCrash(message, null);
    }
}
