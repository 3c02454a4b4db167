/*
 * Noise on and off event states; the label is the constant name, the code is its ordinal; always
 * ongoing.
 */
package app.state;

public enum NoiseState implements EventType {
    NOISE,
    NOISE_OFF;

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
