/*
 * Detects jamming from five per-band bitmask words and keeps counts and time logs of jamming
 * episodes. computeStateDuration treats any set bit as JAMMER and all zeros as JAMMER_OFF; on a
 * change it logs the switch, builds a band label on entry, and adds the episode to totalJammedTime
 * on exit. onStateExited closes a running episode the same way and leaves the tracker in
 * JAMMER_OFF.
 */
package fusedlocation.state;

import android.support.v4.media.session.FlpLog;
import app.collections.BoundedSkipListMap;
import app.state.StateTracker;

public final class JammerState extends StateTracker {
    public BoundedSkipListMap jammerOffLog;
    public BoundedSkipListMap jammerOnLog;
    public long jammerCount;
    /**
     * Sum of the lengths of every completed JAMMER episode, in the same units as time.
     */
    public long totalJammedTime;

    @Override
    public final void onStateExited(long time) {
        if (this.currentState == app.state.JammerState.JAMMER) {
            long duration = time - this.stateTime;
            this.totalJammedTime += duration;
            // Episodes shorter than 10000 have their start time logged as false in jammerOffLog.
            if (duration < 10000L) {
                this.jammerOffLog.putBounded(Long.valueOf(this.stateTime), false);
            }
        }

        this.enterState(time, app.state.JammerState.JAMMER_OFF);
    }

    @Override
    public final void onTick(long time) {
        this.enterState(time, app.state.JammerState.JAMMER_OFF);
    }

    @Override
    public final long computeStateDuration(long time, Integer... values) {
        if (values.length < 5) {
            FlpLog.warn("JammerState_FLP", "Invalid parameters");
            return -1L;
        } else {
            app.state.JammerState current = (app.state.JammerState)this.currentState;
            // OR of all five words: any set bit in any word means jamming, even a bit that the
            // label below does not name.
            int jammedBands = values[0] | values[1] | values[2] | values[3] | values[4];
            app.state.JammerState next;
            if (jammedBands == 0) {
                next = app.state.JammerState.JAMMER_OFF;
            } else {
                next = app.state.JammerState.JAMMER;
            }

            if (current != next) {
                if (this.jammerOffLog == null) {
                    this.jammerOffLog = new BoundedSkipListMap();
                }

                // Every state change is recorded here as true at the change time, in either
                // direction.
                this.jammerOffLog.putBounded(Long.valueOf(time), true);
                String part;
                String bands;
                if (next == app.state.JammerState.JAMMER) {
                    ++this.jammerCount;
                    // Each named bit adds a fixed label, read from values[0] bits 1 to 16,
                    // values[1] bits 1 and 4, values[2] bit 1, values[3] bits 1, 4 and 8, and
                    // values[4] bits 4 and 8. Example: values {0,0,0,1,0} give "[GPS_L5]".
                    if ((values[0] & 1) != 0) {
                        bands = "[GPS_L1]";
                    } else {
                        bands = "";
                    }

                    bands = bands.concat((values[0] & 2) != 0 ? "[GLO_G1]" : "");
                    bands = bands + ((values[0] & 4) != 0 ? "[BDS_B1i]" : "");
                    bands = bands + ((values[0] & 8) != 0 ? "[GAL_E1]" : "");
                    bands = bands + ((values[0] & 16) != 0 ? "[NAV_L1]" : "");
                    if ((values[1] & 1) != 0) {
                        part = "[GPS_L1x4]";
                    } else {
                        part = "";
                    }

                    bands = bands + part.concat((values[1] & 4) != 0 ? "[BDS_B1c]" : "");
                    bands = bands + ((values[2] & 1) != 0 ? "[GPS_L2c]" : "");
                    if ((values[3] & 1) != 0) {
                        part = "[GPS_L5]";
                    } else {
                        part = "";
                    }

                    part = part.concat((values[3] & 4) != 0 ? "[BDS_B2a]" : "");
                    bands = bands + (part + ((values[3] & 8) != 0 ? "[GAL_E5a]" : ""));
                    if ((values[4] & 4) != 0) {
                        part = "[BDS_B2b]";
                    } else {
                        part = "";
                    }

                    bands = bands + part.concat((values[4] & 8) != 0 ? "[GAL_E5b]" : "");
                    StringBuilder message = new StringBuilder();
                    message.append("JAMMER ON ");
                    message.append(bands);
                    FlpLog.warn("JammerState_FLP", message.toString());
                    // The on-log is created only when the first jamming episode starts.
                    if (this.jammerOnLog == null) {
                        this.jammerOnLog = new BoundedSkipListMap();
                    }

                    this.jammerOnLog.putBounded(Long.valueOf(time), bands);
                } else {
                    long startTime = this.stateTime;
                    long duration = time - startTime;
                    this.totalJammedTime += duration;
                    FlpLog.warn("JammerState_FLP", "JAMMER OFF");
                    // A short episode, under 10000, is marked false at both its end time and its
                    // start time.
                    if (duration < 10000L) {
                        this.jammerOffLog.putBounded(Long.valueOf(time), false);
                        this.jammerOffLog.putBounded(Long.valueOf(startTime), false);
                    }
                }

                this.enterState(time, next);
                // Returns the change time; -1 below means the jamming state did not change.
                return time;
            } else {
                return -1L;
            }
        }
    }
}
