/*
 * Sorts reported speeds into ranges with hysteresis and delays range changes until the new range
 * has held for a run of samples. computeStateDuration enters a new range at once only for UNKNOWN,
 * otherwise once abnormalCount reaches 30, backdated by 30000, and returns that time or -1.
 * onStateEntered forces UNKNOWN when a fix is lost.
 */
package fusedlocation.state;

import android.support.v4.media.session.FlpLog;
import app.state.EventType;
import app.state.FixState;
import app.state.StateTracker;

public final class SpeedState extends StateTracker {
    public int abnormalCount;
    public app.state.SpeedState currentSpeedRange;

    /**
     * Integer division sets the limits: offset 0 gives 10 and 45, offset 10 gives 15 and 55, and
     * offset -10 gives 5 and 35.
     */
    public static app.state.SpeedState classifySpeed(int speed, int offset) {
        app.state.SpeedState range;
        if (speed == -1) {
            range = app.state.SpeedState.UNKNOWN;
        } else if (speed <= offset / 2 + 10) {
            range = app.state.SpeedState.FROM_0_TO_10;
        } else if (speed <= offset + 45) {
            range = app.state.SpeedState.FROM_10_TO_45;
        } else {
            range = app.state.SpeedState.OVER_45;
        }

        return range;
    }

    @Override
    public final void onStateEntered(long time, EventType state) {
        if (state == FixState.LOST) {
            this.computeStateDuration(time, new Integer[]{-1});
        }

    }

    @Override
    public final void onTick(long time) {
        this.enterState(time, app.state.SpeedState.UNKNOWN);
    }

    @Override
    public final long computeStateDuration(long time, Integer... values) {
        int speed = values[0];
        app.state.SpeedState range = classifySpeed(speed, 0);
        // Moving to a range with a higher ordinal uses the raised limits, and moving to a lower
        // one uses the lowered limits.
        if (((app.state.SpeedState)this.currentState).ordinal() < range.ordinal()) {
            range = classifySpeed(speed, 10);
        } else if (((app.state.SpeedState)this.currentState).ordinal() > range.ordinal()) {
            range = classifySpeed(speed, -10);
        }

        if (this.currentState != range && range.equals(app.state.SpeedState.UNKNOWN)) {
            this.enterState(time, range);
            this.abnormalCount = 0;
        } else if (this.currentState != range && this.abnormalCount >= 30) {
            time -= 30000L;
            this.enterState(time, range);
            this.abnormalCount = 0;
        } else {
            // abnormalCount counts consecutive samples whose range matches the previous sample's;
            // a speed over 500 resets it and returns early, leaving currentSpeedRange unchanged.
            if (this.currentSpeedRange == range) {
                if (speed > 500) {
                    StringBuilder message = new StringBuilder();
                    message.append("Abnormal speed[");
                    message.append(speed);
                    message.append("] was delivered");
                    FlpLog.warn("SpeedState_FLP", message.toString());
                    this.abnormalCount = 0;
                    return -1L;
                }

                this.abnormalCount = this.abnormalCount + 1;
            } else {
                this.abnormalCount = 0;
            }

            time = -1L;
        }

        this.currentSpeedRange = range;
        return time;
    }
}
