package R;

/**
 * Plain holder; every field stays 0 until the caller sets it.
 */
public final class SensorReading {
    public int sensorType;
    public float value;
    public int accuracy;
    public float rate;
}
