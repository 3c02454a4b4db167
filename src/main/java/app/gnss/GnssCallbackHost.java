package app.gnss;

/**
 * The service that hosts the GnssLocationManager binder (NSMonitorService).
 */
public interface GnssCallbackHost {
}
