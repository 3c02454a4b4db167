/*
 * Base for sessions with start and end times, where each subclass answers mode and interval at a
 * given time.
 */
package session;

import android.os.SystemClock;

public abstract class TimedSession {
    public long startTime;
    public long endTime;

    public abstract int modeAt(long time);

    public abstract long intervalAt(long time);

    public final long getDuration() {
        // An endTime of 0 means the session is still running, so the duration is measured up to
        // the current elapsedRealtime.
        if (this.endTime != 0L) {
            return this.endTime - this.startTime;
        } else {
            long now = SystemClock.elapsedRealtime();
            return now - this.startTime;
        }
    }
}
