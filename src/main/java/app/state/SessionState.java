/*
 * Six signal states that can also be used as EventType events. describe returns toString, which is
 * the constant name, and isOngoing is true for every state.
 */
package app.state;

/**
 * Satellite signal state of a GNSS session, weakest first: the codes are ordinals, a higher code
 * means a stronger sky view (OUTDOOR is open sky). Keep the order stable.
 */
public enum SessionState implements EventType {
    INIT("INIT"),
    NO_SATELLITE("NO_SATELLITE"),
    SHADOW("SHADOW"),
    DEEP_INDOOR("DEEP_INDOOR"),
    MILD_INDOOR("MILD_INDOOR"),
    OUTDOOR("OUTDOOR");

    /** The name printed in the session state durations. */
    public final String label;

    SessionState(String label) {
        this.label = label;
    }

    @Override
    public String describe() {
        return this.toString();
    }

    @Override
    public int getCode() {
        // Inserting or reordering constants shifts every later code: a new state placed before
        // OUTDOOR would move OUTDOOR from 5 to 6.
        return this.ordinal();
    }

    @Override
    public boolean isOngoing() {
        return true;
    }
}
