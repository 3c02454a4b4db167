/*
 * UI mode states labelled with a UI_MODE. prefix, such as UI_MODE.CAR; codes are ordinals, NORMAL
 * 0 to OTHERS 3; always ongoing.
 */
package app.state;

public enum UiModeState implements EventType {
    NORMAL,
    CAR,
    DEX,
    OTHERS;

    @Override
    public String describe() {
        return "UI_MODE." + this;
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
