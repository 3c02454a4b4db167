/*
 * Immutable snapshot of one connection: its names, provider and type, plus its connect, disconnect
 * and binding-died counts and times. getDurationSeconds measures the latest disconnection, and
 * toString puts everything on one line with the three times formatted as month-day and clock time.
 */
package app.filter;

import android.os.SystemClock;

import app.brimevia.model.TimeFormat;

public final class ConnectionState {
    public final String name;
    public final String provider;
    public final String previousName;
    public final String type;
    public final String extra;
    public final int connectCount;
    public final int disconnectCount;
    public final long connectTime;
    public final long disconnectTime;
    public final long bindingDiedTime;

    public ConnectionState(
        String name,
        String provider,
        String prevName,
        String type,
        String extra,
        int connectCount,
        int disconnectCount,
        long connectTime,
        long disconnectTime,
        long bindingDiedTime
    ) {
        this.name = name;
        this.provider = provider;
        this.previousName = prevName;
        this.type = type;
        this.extra = extra;
        this.connectCount = connectCount;
        this.disconnectCount = disconnectCount;
        this.connectTime = connectTime;
        this.disconnectTime = disconnectTime;
        this.bindingDiedTime = bindingDiedTime;
    }

    /**
     * Returns the length in whole seconds of the latest disconnection. It is zero if there never
     * was one, the gap until reconnection if connectTime is at or after disconnectTime, and
     * otherwise the time since disconnection. Example: disconnect at 10000 and connect at 25500
     * give 15 after integer division.
     */
    public final long getDurationSeconds() {
        if (disconnectCount == 0) return 0L;

        long disconnectTime = this.disconnectTime;
        long connectTime = this.connectTime;

        if (connectTime >= disconnectTime) {
            return (connectTime - disconnectTime) / 1000;
        }

        // Still disconnected, so this result is only meaningful if disconnectTime is on the
        // elapsedRealtime clock.
        return (SystemClock.elapsedRealtime() - disconnectTime) / 1000;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.name);
        // Only a strictly greater connectTime counts as connected, so equal times read as
        // disconnected here, while getDurationSeconds treats them as a reconnection.
        String connectionStatus = connectTime > disconnectTime ? " (connected) : " : " (disconnected) : ";
        sb.append(connectionStatus);
        sb.append(this.provider);
        sb.append(", ");
        sb.append(this.type);
        sb.append("(Prev=");
        sb.append(this.previousName);
        sb.append(", ");
        sb.append(this.extra);
        sb.append(") Connection=");
        sb.append(this.connectCount);
        sb.append("(");
        sb.append(TimeFormat.format(this.connectTime, "MM-dd.HH:mm:ss.SSS"));
        sb.append("), Disconnection=");
        sb.append(this.disconnectCount);
        sb.append("(");
        sb.append(TimeFormat.format(this.disconnectTime, "MM-dd.HH:mm:ss.SSS"));
        sb.append(") / BindingDied=");
        sb.append(TimeFormat.format(this.bindingDiedTime, "MM-dd.HH:mm:ss.SSS"));
        String connectionDetails = sb.toString();
        return connectionDetails;
    }
}
