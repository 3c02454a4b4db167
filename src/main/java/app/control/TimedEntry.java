package app.control;

/**
 * History entry for LsiMessageHandler.record. command holds the StateMapper code rather than the
 * raw command code, and the constructor takes command first.
 */
public final class TimedEntry {
    public final long timestamp;
    public final String packageName;
    public final int command;

    public TimedEntry (int command, String packageName, long timestamp) {
        this.timestamp = timestamp;
        this.packageName = packageName;
        this.command = command;
    }
}
