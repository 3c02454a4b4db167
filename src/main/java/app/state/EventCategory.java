/*
 * Eleven constants naming the categories that events are grouped under; no behavior is attached.
 */
package app.state;

public enum EventCategory {
    GPS_FIX,
    SPEED,
    SCREEN,
    SATELLITE,
    APP,
    FOLDER,
    BATTERY,
    UI_MODE,
    RESET,
    NOISE,
    JAMMER
}
