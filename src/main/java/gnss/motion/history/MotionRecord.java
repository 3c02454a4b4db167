/*
 * Mutable pair of a timestamp and an integer reason code.
 */
package gnss.motion.history;

public final class MotionRecord {
    public long timestamp;
    public int reason;
}
