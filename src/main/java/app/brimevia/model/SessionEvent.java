package app.brimevia.model;

/**
 * Session event kinds; LocationPolicy caches their values() array as SESSION_EVENTS.
 */
public enum SessionEvent {
    SESSION_START, SESSION_FINISH, SATELLITE_UPDATE, GPS_UPDATE, SESSION_STATE_UPDATE
}
