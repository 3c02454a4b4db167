/*
 * Immutable record of one large distance error: source type, time and distance rounded to whole
 * metres, so 123.5 becomes 124.
 */
package app.filter;

public final class DistanceSample {
    public final String source;
    public final long time;
    public final long distanceRounded;

    public DistanceSample(String source, long time, float distance) {
        this.source = source;
        this.time = time;
        this.distanceRounded = Math.round(distance);
    }
}
