package app.control;

/**
 * History entry for LsiMessageHandler.record. uid holds the StateMapper code rather than the raw
 * uid, and the constructor takes uid first.
 */
public final class TimedEntry {
    public final long timestamp;
    public final String key;
    public final int uid;

    public TimedEntry (int uid, String key, long timestamp) {
        this.timestamp = timestamp;
        this.key = key;
        this.uid = uid;
    }
}
