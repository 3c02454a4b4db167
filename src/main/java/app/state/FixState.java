/*
 * GPS fix lifecycle states as event types; the label is the constant name, the code is its
 * ordinal, and each reports ongoing.
 */
package app.state;

public enum FixState implements EventType {
    INITIAL,
    FIRST_FIX,
    TRACKING,
    LOST,
    RECOVERED;

    @Override
    public String describe() {
        return this.toString();
    }

    @Override
    public int getCode() {
        return this.ordinal();
    }

    @Override
    public boolean isOngoing() {
        return true;
    }
}
