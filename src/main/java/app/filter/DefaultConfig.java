package app.filter;

public abstract class DefaultConfig {
    /**
     * Disabled, with no effective limit and a count of 3; provider is left null.
     */
    public static final Config DEFAULT_CONFIG;

    static {
        Config config = new Config();
        config.enabled = false;
        config.limit = Integer.MAX_VALUE;
        config.count = 3;
        config.timestamp = 0L;
        config.lastUpdate = 0L;
        DEFAULT_CONFIG = config;
    }
}
