package gnss.motion.history;

import java.util.concurrent.TimeUnit;

import app.collections.BoundedDeque;

import app.brimevia.model.TimeFormat;

/**
 * Maintains the most recent 3 hours of motion records.
 */
public final class RecentWindow {

    public long startTime;
    /**
     * The bound comes from 3 hours, or 10,800,000 ms, passed through TimeFormat.toSeconds.
     */
    public final BoundedDeque<MotionRecord> window = new BoundedDeque<>(TimeFormat.toSeconds(TimeUnit.HOURS.toMillis(3)));

}
