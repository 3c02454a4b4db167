package app.filter;

public abstract class DefaultConfig {
    /**
     * Not fixed, with no effective interval and operation mode 3; provider is left null.
     */
    public static final Config DEFAULT_CONFIG;

    static {
        Config config = new Config();
        config.fixed = false;
        config.interval = Integer.MAX_VALUE;
        config.operationMode = 3;
        config.startTime = 0L;
        config.stopTime = 0L;
        DEFAULT_CONFIG = config;
    }
}
