package R;

public final class SampleTracker {
    public long timestamp;
    /**
     * -1 means no sample yet, so the first update takes any state.
     */
    public int state = -1;
    public int confidence = -1;

    // Same state: keep the sample with higher or equal confidence.
    // Other state: taken only when unset (-1) or when moving from 1 to 0.
    public static void update(SampleTracker tracker, long timestamp, int state, int confidence){
        if (state == tracker.state) {
            // Ties replace the sample, so among equal confidences the latest timestamp wins.
            if (confidence >= tracker.confidence) {
                tracker.confidence = confidence;
                tracker.timestamp = timestamp;
            }
        } else if (tracker.state == -1 || (tracker.state == 1 && state == 0)) {
            tracker.timestamp = timestamp;
            tracker.state = state;
            tracker.confidence = confidence;
        }
    }
}
