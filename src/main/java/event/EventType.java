/*
 * Kinds of device and system change the broadcast receiver posts to the event manager.
 */
package event;

public enum EventType {
    SCREEN,
    BOOT_COMPLETED,
    UPDATE_FROM_SCPM_SERVER,
    SCPM_CLEAR_DATA,
    FLIP_FOLDER,
    USER_SWITCHED,
    BATTERY_CHANGED,
    CAR_MODE,
    DEX_MODE,
    ISSUE_TRACKER_CHANGED;

    private EventType() {
    }
}
