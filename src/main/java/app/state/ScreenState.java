/*
 * Screen states labelled SCREEN.ON or SCREEN.OFF; codes are ordinals, ON 0 and OFF 1; always
 * ongoing.
 */
package app.state;

public enum ScreenState implements EventType {
    ON,
    OFF;

    @Override
    public String describe() {
        return "SCREEN." + this;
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
