/*
 * Holds a time and a stopped flag and prints them as a bracketed time followed by "Stopped" or
 * "Restarted".
 */
package com.sec.location.nsflp2.manager;

import app.log.CodeNames;

public final class TimestampedState {
    public long time;
    public boolean stopped;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", this.time, sb, "] ");
        // If stopped is false, the output reads "Restarted".
        return sb.append(this.stopped ? "Stopped" : "Restarted").toString();
    }
}
