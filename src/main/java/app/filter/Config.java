package app.filter;

/**
 * Plain mutable settings; the provider stays null unless a caller sets it.
 */
public final class Config {
    public long lastUpdate;
    public boolean enabled;
    public String provider;
    public long timestamp;
    public int limit;
    public int count;
}
