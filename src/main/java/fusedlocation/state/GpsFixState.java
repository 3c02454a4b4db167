/*
 * Follows GPS fix quality through a state machine that starts in INITIAL on each tick and advances
 * on each report of a fix value and a satellite count. computeStateDuration picks the next state
 * from the current state's ordinal, records the first-fix time and delay, and returns the entry
 * time of a new state or -1. onStateExited and the recovery branch add time spent without a fix
 * into accumulatedTime.
 */
package fusedlocation.state;

import android.support.v4.media.session.FlpLog;
import app.state.EventType;
import app.state.FixState;
import app.state.StateTracker;

public final class GpsFixState extends StateTracker {
    public long accumulatedTime;
    public long firstFixDelay;
    public long firstFixTime;
    public long initTime;
    public long lastGpsTime;
    public int satelliteCount;

    @Override
    public final void onStateExited(long time) {
        EventType state = this.currentState;
        // Time spent in INITIAL or LOST is added to accumulatedTime as the span from stateTime to
        // the exit time.
        if (state == FixState.LOST || state == FixState.INITIAL) {
            long accumulated = this.accumulatedTime;
            this.accumulatedTime = time - this.stateTime + accumulated;
        }

    }

    @Override
    public final void onTick(long time) {
        this.initTime = time;
        this.enterState(time, FixState.INITIAL);
    }

    @Override
    public final long computeStateDuration(long time, Integer... values) {
        if (values.length < 2) {
            FlpLog.warn("GpsFixState_FLP", "Invalid parameters");
            return -1L;
        }
        int fixCount = values[0];
        int satellites = values[1];
        // Any positive first value counts as a fix; lastGpsTime remembers the latest such report
        // so a loss can be backdated below.
        boolean hasFix = fixCount > 0;

        if (hasFix) {
            this.lastGpsTime = time;
        }

        FixState current = (FixState)this.currentState;
        FixState next;
        switch(current.ordinal()) {
            case 0:
                if (hasFix) {
                    next = FixState.FIRST_FIX;
                    this.firstFixTime = time;
                    this.firstFixDelay = time - this.initTime;
                    this.satelliteCount = satellites;
                } else {
                    next = current;
                }
                break;
            case 1:
                // The satellite count is taken here only while it is still 0 and the fix value is
                // below 3.
                if (fixCount < 3 && this.satelliteCount == 0) {
                    this.satelliteCount = satellites;
                }
                if (hasFix) {
                    // A fix value of 30 or more promotes to TRACKING; 1 to 29 keeps the current
                    // state.
                    if (fixCount < 30) {
                        next = current;
                    } else {
                        next = FixState.TRACKING;
                    }
                } else {
                    next = FixState.LOST;
                }
                break;
            case 2:
                if (hasFix) {
                    next = current;
                } else {
                    next = FixState.LOST;
                }
                break;
            case 3:
                if (hasFix) {
                    next = FixState.RECOVERED;
                    // Leaving this state on a fix adds the time spent in it to accumulatedTime.
                    long accumulated = this.accumulatedTime;
                    this.accumulatedTime = time - this.stateTime + accumulated;
                } else {
                    next = current;
                }
                break;
            case 4:
                if (hasFix) {
                    if (fixCount < 30) {
                        next = current;
                    } else {
                        next = FixState.TRACKING;
                    }
                } else {
                    next = FixState.LOST;
                }
                break;
            default:
                return -1L;
        }

        if (current != next) {
            if (next.equals(FixState.LOST)) {
                FlpLog.info("GpsFixState_FLP", "fix lost, change time to gps last known time, set speed unknown");
                long lastGps = this.lastGpsTime;
                // Example: last fix at 5000 and a fix-less report at 8000 enter LOST at 5001; with
                // no fix ever seen, lastGpsTime is 0 and 8000 is used.
                if (lastGps != 0L) {
                    time = 1L + lastGps;
                }
            }

            this.enterState(time, next);
            return time;
        } else {
            return -1L;
        }
    }
}
