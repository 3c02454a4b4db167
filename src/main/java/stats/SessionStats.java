/*
 * Mutable holder of a last level, a sample count and five counters.
 */
package stats;

public final class SessionStats {
    public float lastLevel;
    public int sampleCount;
    public int under0_1;
    public int under0_2;
    public int under0_3;
    public int under0_4;
    public int under0_5;
}
