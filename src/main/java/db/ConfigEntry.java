/*
 * An immutable value of four strings, set once by the constructor. oneTimeUse stays a string, so a
 * reader compares it with "1" rather than reading a flag.
 */
package db;

/**
 * One row of the ScpmList table: category, data_key, one_time_use ("1" for one-time use) and
 * data_value.
 */
public final class ConfigEntry {
    public final String category;
    public final String key;
    public final String oneTimeUse;
    public final String value;

    public ConfigEntry(String category, String key, String oneTimeUse, String value) {
        this.category = category;
        this.key = key;
        this.oneTimeUse = oneTimeUse;
        this.value = value;
    }
}
