/*
 * Speed band states; the label is the constant name, the code is the ordinal (UNKNOWN 0 through
 * OVER_45 3); never ongoing.
 */
package app.state;

public enum SpeedState implements EventType {
    UNKNOWN,
    FROM_0_TO_10,
    FROM_10_TO_45,
    OVER_45;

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
        return false;
    }
}
