/*
 * Receives GMS location results, logs the newest fix and forwards it, with one shared
 * elapsedRealtime timestamp, to the owning FrameworkManager. Fixes without speed are tagged with
 * networkLocationType "gms", and the active requests are flattened and handed to the NLP monitor
 * under that name. Every non-null fix then goes to the raw-history LocationEvaluator, which can
 * pair a tagged fix with GPS fixes.
 */
package app.filter;

import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.session.FlpLog;

import app.control.RequestDataHolder;
import app.brimevia.model.TimeFormat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.sec.location.nsflp2.manager.FrameworkManager;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class GmsPassiveCallback extends LocationCallback {
    public final FrameworkManager owner;

    public GmsPassiveCallback(FrameworkManager frameworkManager) {
        this.owner = frameworkManager;
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        // Only the newest fix in the result is used; any earlier fixes in a batch are not looked
        // at.
        Location lastLocation = locationResult.getLastLocation();
        if (lastLocation == null) {
            FlpLog.error("GmsPassiveListener_FLP", "onLocationResult, return by null location");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("onGmsLocationChanged, provider=");
        sb.append(lastLocation.getProvider());
        sb.append(" / speed=");
        sb.append(TimeFormat.getSpeed(lastLocation));
        sb.append(" / time=");
        sb.append(lastLocation.getTime());
        sb.append(" / elapsed=");
        sb.append(lastLocation.getElapsedRealtimeNanos());
        FlpLog.info("GmsPassiveListener_FLP", sb.toString());
        // Read once so that the framework callback and the evaluator see the same time.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        FrameworkManager assertManager = this.owner;
        assertManager.onGmsLocationChanged(elapsedRealtime, lastLocation);
        // Fixes without speed are treated as GMS network locations
        if (!lastLocation.hasSpeed()) {
            // setExtras replaces any extras the fix carried. LocationEvaluator reads this key
            // later and skips fixes whose type comes out as "NA".
            Bundle extras = new Bundle();
            extras.putString("networkLocationType", "gms");
            lastLocation.setExtras(extras);
            NlpMonitor monitor = assertManager.getNlpMonitor();
            // Each active-request value is a list. MappingFunction kind 23 turns each list into a
            // stream, so flatMap yields one stream of single requests, which the two RequestFilter
            // stages narrow before collecting.
            Collection collection = RequestDataHolder.instance.activeRequests.values();
            List list = (List) collection.stream().flatMap(
                new MappingFunction(23)).filter(
                    new RequestFilter(2)).filter(
                        new RequestFilter(3)
                    ).collect(Collectors.toList());
            monitor.monitor("gms", list);
        }
        ((LocationEvaluator) assertManager.getRawHistory().get()).evaluate(elapsedRealtime, lastLocation);
    }
}
