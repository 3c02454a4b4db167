/*
 * Charging source states used as event types; each is labelled by its constant name, coded by its
 * ordinal and never ongoing.
 */
package app.state;

public enum ChargingState implements EventType {
    UNKNOWN,
    PLUGGED_AC,
    PLUGGED_USB,
    PLUGGED_WIRELESS;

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
