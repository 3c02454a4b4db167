/*
 * Pairs GPS fixes with network-type fixes to measure how far network locations lie from the GPS
 * position. A GPS fix becomes the reference, and a network fix or a fused fix without speed
 * becomes the target. A pair is scored only when both exist, their times are close enough for the
 * GPS speed, the target is not a near-repeat of the last scored one, and it carries a
 * networkLocationType. Scores go to one NlpAccuracyEvaluator per type; errors over 100 m also go
 * to a per-type error evaluator, the bounded history and the owner.
 */
package app.filter;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.media.session.FlpLog;

import app.collections.BoundedLinkedList;
import app.brimevia.model.TimeFormat;

import com.sec.location.nsflp2.manager.FrameworkManager;

import java.util.HashMap;

public final class LocationEvaluator {
    public final FrameworkManager owner;
    /**
     * Keyed by networkLocationType, plus type + "_error" for large errors; entries are created on
     * first use and are not removed here.
     */
    public final HashMap evaluatorsByProvider;
    /**
     * Holds DistanceSample records of errors over 100 m, bounded at 86400 entries.
     */
    public BoundedLinkedList history;
    /**
     * Last target that was actually scored; used to skip a repeated target at the same time and
     * place.
     */
    public Location lastEvaluated;
    public Location lastReference;
    public Location lastTarget;

    public LocationEvaluator(FrameworkManager fusedMonitor) {
        this.owner = fusedMonitor;
        HashMap hashMap = new HashMap();
        this.evaluatorsByProvider = hashMap;
        this.history = new BoundedLinkedList(86400);
        this.lastEvaluated = null;
        this.lastTarget = null;
    }

    public final void evaluate(long time, Location location) {
        // A GPS fix is the reference for the latest network fix (the target), and vice versa
        Location target;
        Location reference;
        if ("gps".equals(location.getProvider())) {
            FlpLog.debug("prev target : network, current reference: GPS");
            target = this.lastTarget;
            this.lastReference = location;
            reference = location;
        } else if ("network".equals(location.getProvider()) || ("fused".equals(location.getProvider()) && !location.hasSpeed())) {
            FlpLog.debug("prev reference: GPS, current target: network");
            this.lastTarget = location;
            target = location;
            reference = this.lastReference;
        } else {
            // Other providers leave the stored reference and target unchanged.
            return;
        }
        if (target == null) {
            FlpLog.debug("target network location is null, return");
            return;
        }
        if (reference == null) {
            FlpLog.debug("reference GPS location is null, return");
            return;
        }
        float speedKmh = TimeFormat.getSpeed(reference);
        // The allowed time gap shrinks with speed; at 80 km/h or more nothing is evaluated
        long timeThresholdMillis = 0;
        if (speedKmh < 80.0f) {
            // Example: 5 km/h or slower gives 10000 ms, 20 km/h gives 2500 ms and 50 km/h gives
            // 1000 ms.
            timeThresholdMillis = (long) (5.0f / Math.max(speedKmh, 5.0f) * 10000.0f);
        }
        long timeDeltaMillis = (target.getElapsedRealtimeNanos() - reference.getElapsedRealtimeNanos()) / 1000000;
        // A threshold of 0 fails every gap, so at 80 km/h or faster the method always returns
        // here.
        if (Math.abs(timeDeltaMillis) >= timeThresholdMillis) {
            StringBuilder sb = new StringBuilder();
            sb.append("isEvaluable false 1, timeDelta=");
            sb.append(Math.abs(timeDeltaMillis));
            sb.append("/timeThreshold=");
            sb.append(timeThresholdMillis);
            sb.append("(speed=");
            sb.append(speedKmh);
            sb.append("km/h)");
            FlpLog.debug(sb.toString());
            FlpLog.debug("isEvaluable false");
            return;
        }
        // A target with the same time and the same type as the last scored one counts only if it
        // moved at least 10 m.
        if (this.lastEvaluated != null && this.lastEvaluated.getTime() == target.getTime()) {
            Bundle extras = this.lastEvaluated.getExtras();
            String networkLocationType = extras == null ? "NA" : extras.getString("networkLocationType", "NA");
            Bundle extras2 = target.getExtras();
            String compareType = extras2 == null ? "NA" : extras2.getString("networkLocationType", "NA");
            if (networkLocationType.equals(compareType)) {
                float distance = target.distanceTo(this.lastEvaluated);
                if (distance >= 10.0f) {
                } else {
                    FlpLog.debug("isEvaluable false 2, not far enough from previous target");
                    FlpLog.debug("isEvaluable false");
                    return;
                }
            }
        }
        Bundle extras3 = target.getExtras();
        String locationType = extras3 == null ? "NA" : extras3.getString("networkLocationType", "NA");
        if (locationType.equals("NA")) {
            FlpLog.debug("no need to evaluate, NA src");
            return;
        }
        float distanceTo = reference.distanceTo(target);
        float accuracy = target.getAccuracy();
        ((NlpAccuracyEvaluator) this.evaluatorsByProvider.computeIfAbsent(locationType, new EvaluatorFactory(locationType, 0))).addSample(distanceTo, accuracy);
        // Set only after a successful score, so skipped targets never become the comparison point.
        this.lastEvaluated = target;
        if (distanceTo > 100.0f) {
            StringBuilder sb = new StringBuilder();
            sb.append(locationType);
            sb.append("_error");
            String errorKey = sb.toString();
            ((NlpAccuracyEvaluator) this.evaluatorsByProvider.computeIfAbsent(errorKey, new EvaluatorFactory(errorKey, 1))).addSample(distanceTo, accuracy);
            this.history.add(new DistanceSample(locationType, time, distanceTo));
            // The time is the value passed in, which GmsPassiveCallback supplies from
            // elapsedRealtime.
            this.owner.onNlpErrorUpdated(locationType, time, distanceTo);
        }
    }
}
