/*
 * Base for trackers that keep the current state, when it began and a bounded history keyed by
 * timestamp; subclasses supply duration computation and tick handling.
 */
package app.state;

import app.collections.BoundedSkipListMap;

public abstract class StateTracker {
    public final BoundedSkipListMap stateHistory = new BoundedSkipListMap();
    public EventType currentState;
    public Long stateTime;

    public StateTracker() {
    }

    public abstract long computeStateDuration(long timestamp, Integer... states);
    public void onStateEntered(long timestamp, EventType state){}
    public void onStateExited(long timestamp){}
    public abstract void onTick(long timestamp);

    /**
     * Sets state and start time together, then records the entry in history; the entered and
     * exited hooks are not called from here.
     */
    public final void enterState(long timestamp, EventType state) {
        currentState = state;
        stateTime = timestamp;
        stateHistory.putBounded(timestamp, state);
    }
}
