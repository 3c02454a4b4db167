/*
 * Holds a timestamp and a level that starts at one.
 */
package R;

public final class CounterState {
    public long timestamp;
    public int level = 1;
}
