/*
 * Status values recorded by StatusTracker. RequestDumper prints the ordinal, so reordering them
 * changes the dump output.
 */
package app.control;

public enum RequestStatus {
    ACTIVE_FG,
    ACTIVE_BG,
    PAUSED,
    REMOVE
}
