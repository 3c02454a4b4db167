package listener;

/**
 * Marker of a manager that follows the GPS engine state (AssertManager).
 */
public interface GpsStateListener {
}
