/*
 * Immutable entry of a list of GPS operations, printed as the bracketed time followed by
 * operation/uid.
 */
package com.sec.location.nsflp2.manager;

import app.log.CodeNames;

/**
 * One GPS operation noted for battery stats: the elapsed time, the operation (1 start, 2 stop,
 * 3 reset) and the uid (-1 for a reset).
 */
public final class GpsOperationRecord {
    public final long time;
    public final int operation;
    public final int uid;

    public GpsOperationRecord(long time, int operation, int uid) {
        this.time = time;
        this.operation = operation;
        this.uid = uid;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", this.time, sb, "] ");
        // The operation and uid follow the time, so a reset ends in "3/-1".
        return sb.append(this.operation).append('/').append(this.uid).toString();
    }
}
