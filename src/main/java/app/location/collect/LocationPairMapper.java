/*
 * Maps an EventCategory to a Pair of that category and the state its GpsSession reports at
 * windowMs.
 */
package app.location.collect;

import app.state.EventCategory;

import common.Pair;

import session.GpsSession;

import session.TimedSession;

import java.util.function.Function;

public final class LocationPairMapper implements Function {
    public final TimedSession estimator;
    public final long windowMs;

    public LocationPairMapper(TimedSession estimator, long windowMs) {
        this.estimator = estimator;
        this.windowMs = windowMs;
    }

    @Override
    public final Object apply(Object obj) {
        EventCategory category = (EventCategory) obj;
        // The estimator must be a GpsSession, or the cast throws ClassCastException.
        return new Pair(category, ((GpsSession) this.estimator).getStateAt(category, this.windowMs));
    }
}
