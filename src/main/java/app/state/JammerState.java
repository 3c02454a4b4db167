/*
 * Jammer on and off event states; the label is the constant name, the code is its ordinal; always
 * ongoing.
 */
package app.state;

public enum JammerState implements EventType {
    JAMMER,
    JAMMER_OFF;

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
