package lid;

/**
 * Receiver of lid state changes (DeviceManager), which LidStateListener casts back.
 */
public interface DeviceStateListener {
}
