package app.control;

import java.util.ArrayList;

/**
 * currentStatus starts null, so the first updateStatus always records. changes must be assigned
 * before that first call.
 */
public final class StatusTracker {
    public RequestStatus currentStatus;
    public int refCount;
    public ArrayList changes;

    // records a change only when the status differs from the current one
    public final void updateStatus(long timestamp, RequestStatus status) {
        if (status != this.currentStatus) {
            this.changes.add(new StatusChange(timestamp, status));
            this.currentStatus = status;
        }
    }
}
