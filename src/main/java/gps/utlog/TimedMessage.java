/*
 * An immutable pair of a time in milliseconds and a text line, carried as Message.obj from
 * sendSuplDebugLog to PositionLogger.
 */
package gps.utlog;

public final class TimedMessage {
    public final long timeMillis;
    public final String message;

    public TimedMessage(long timeMillis, String message) {
        this.message = message;
        this.timeMillis = timeMillis;
    }
}
