/*
 * Tracks live location listeners per listener type and per app, and reports an app to the metrics
 * sink when its listener count reaches that type's threshold. addListener and removeListener share
 * the listenerSets map of ListenerTypeState and build the same package-and-uid key, so matching
 * arguments are needed for counts to fall again. A key is reported once per crossing: it stays in
 * activeKeys until removals bring its count back below the threshold.
 */
package app.control;

import android.location.LocationConstants;
import android.support.v4.media.session.FlpLog;

import app.filter.MappingFunction;
import app.brimevia.bigdata.BigdataLogger;
import app.brimevia.model.BigdataSink;
import app.brimevia.model.LocationFeature;
import app.brimevia.model.TimeFormat;
import locationhelper.LocationHelper;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class ListenerMonitor {
    public final HashMap listenerSets = new HashMap();
    public final BigdataSink metricsSink;

    public ListenerMonitor(BigdataLogger bdLogger) {
        FlpLog.debug("Constructor");
        this.metricsSink = bdLogger;
    }

    public final void addListener(long timestamp, LocationConstants.LISTENER_TYPE listenerType, String packageName, int uid, String token) {
        if (token == null || LocationHelper.isSystemPackage(packageName)) {
            FlpLog.debug("Failed to add listener[" + token + "] by " + packageName + ", uid : " + uid);
            return;
        }

        // The key joins package and uid, for example com.example_10123, or is just the uid, such
        // as 10123, when no package is known.
        String key = packageName == null ? String.valueOf(uid) : packageName + '_' + uid;
        ListenerTypeState typeState = (ListenerTypeState) listenerSets.computeIfAbsent(listenerType, new FunctionDispatcher(0, listenerType));
        HashSet tokenSet = (HashSet) typeState.listenersByKey.computeIfAbsent(key, new MappingFunction(2));

        int beforeSize = tokenSet.size();
        // The first token for a key marks when its listener run began, and this time later feeds
        // DURATION.
        if (beforeSize == 0) {
            typeState.startTimes.put(key, timestamp);
        }

        if (!tokenSet.add(token)) {
            FlpLog.warn("ListenerMonitor_FLP", "Failed to add listener, packageUid=" + key + " / listener=" + token);
            return;
        }

        int afterSize = typeState.listenersByKey.get(key) == null ? 0 : ((HashSet) typeState.listenersByKey.get(key)).size();
        int threshold = typeState.type.getMaxListenerIdThreshold();
        // Below the threshold the listener is allowed; at or above it, only the add that first
        // puts the key into activeKeys gets reported. With a threshold of 5, tokens 1 to 4 pass,
        // the 5th is reported, and the 6th passes because the key is already active.
        boolean allowed = afterSize < threshold ? true : !typeState.activeKeys.add(key);

        if (allowed) {
            FlpLog.debug("Allowed listener[" + token + "] / packageUid=" + key + " type=" + listenerType + ", total=" + (((HashSet) typeState.listenersByKey.get(key)) != null ? ((HashSet) typeState.listenersByKey.get(key)).size() : 0));
            return;
        }

        LocationFeature feature = LocationFeature.NSML;
        AbstractMap metadata = new LinkedHashMap();
        metadata.put("PK_NAME", packageName);
        metadata.put("TYPE", String.valueOf(listenerType));
        Long previousTime = (Long) typeState.startTimes.get(key);
        long startTs = (previousTime == null) ? 0L : previousTime.longValue();
        // When no start time is stored, the duration is formatted from 0.
        metadata.put("DURATION", TimeFormat.formatDuration(startTs != 0L ? timestamp - startTs : startTs));
        ((BigdataLogger) metricsSink).recordLog(timestamp, feature, metadata, null);
    }

    public final void removeListener(LocationConstants.LISTENER_TYPE listenerType, String packageName, int uid, String token) {
        ListenerTypeState typeState = (ListenerTypeState) listenerSets.get(listenerType);
        if (typeState == null) return;

        String key = packageName == null ? String.valueOf(uid) : packageName + '_' + uid;
        HashMap tokenSetMap = typeState.listenersByKey;

        boolean removed = false;
        HashSet tokenSet = (HashSet) tokenSetMap.get(key);

        if (tokenSet != null) {
            removed = tokenSet.remove(token);
            if (removed && tokenSet.size() == 0) {
                // Dropping the emptied set means the next addListener starts a fresh set and
                // overwrites the start time.
                tokenSetMap.remove(key);
            }
        }

        if (removed && typeState.activeKeys.contains(key)) {
            int remaining = 0;
            if (tokenSetMap.get(key) != null) remaining = ((HashSet) tokenSetMap.get(key)).size();

            // Clearing the active mark once the count falls below the threshold lets a later
            // crossing be reported again.
            if (remaining < typeState.type.getMaxListenerIdThreshold()) {
                typeState.activeKeys.remove(key);
            }
        }
    }
}
