package model;

/**
 * Mutable record of a count and an error count for one key.
 */
public final class CountRecord {
    public String key;
    public long timestamp;
    public int count;
    public int errorCount;
}
