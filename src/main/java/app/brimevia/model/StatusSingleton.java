package app.brimevia.model;

/**
 * Holds the one DeviceStatus, created when this class is first initialized and returned by
 * DeviceStatus.getInstance().
 */
public abstract class StatusSingleton {
    public static final DeviceStatus INSTANCE;

    static {
        INSTANCE = new DeviceStatus();
    }
}
