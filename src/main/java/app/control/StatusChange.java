/*
 * Immutable pair of a RequestStatus and the time it took effect, appended by
 * StatusTracker.updateStatus.
 */
package app.control;

public final class StatusChange {
    public final RequestStatus status;
    public final long timestamp;

    public StatusChange(long timestamp, RequestStatus status) {
        this.timestamp = timestamp;
        this.status = status;
    }
}
