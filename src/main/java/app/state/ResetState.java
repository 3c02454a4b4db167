/*
 * Reset states labelled with a RESET. prefix, such as RESET.SILENT; codes are ordinals (SILENT 0,
 * RECOVER 1); ongoing.
 */
package app.state;

public enum ResetState implements EventType {
    SILENT,
    RECOVER;

    @Override
    public String describe() {
        return "RESET." +  this;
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
