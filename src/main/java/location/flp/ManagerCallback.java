package location.flp;

/**
 * Receiver of settings changes (SettingManager), which SettingsObserver casts back.
 */
public interface ManagerCallback {
}
