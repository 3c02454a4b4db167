/*
 * Two-constant enum, ENTER then RECOVERY, with no fields or behavior.
 */
package session;

public enum SessionTransition {
    ENTER,
    RECOVERY;

    SessionTransition() {}
}
