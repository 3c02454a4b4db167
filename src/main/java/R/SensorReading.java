/*
 * Holds error counts and maximum values, each with a daily counterpart.
 */
package R;

public final class SensorReading {
    public int errorCount;
    public float maxValue;
    public int dailyErrorCount;
    public float dailyMaxValue;
}
