/*
 * Tracks how each package uses location providers, driven by request add and remove events.
 * onLocationRequestUpdated wraps every request in a batch in a RequestUsageConsumer, which calls
 * activateUsage for new requests and deactivateUsage for removed ones. Usage lives in
 * usageByPackage, a map from package name to a map from provider code to ProviderUsageInfo; the
 * provider code combines provider and quality. Activation counts every request but starts timing
 * only when the entry is not already active. Deactivation stops timing only when the registry
 * holds no other request of the same package and quality for that provider.
 */
package com.sec.location.nsflp2.manager;

import android.content.Context;
import android.os.Looper;
import android.support.v4.media.session.FlpLog;

import com.android.server.location.nsflp.ILocationRequestInfo;

import app.control.LsiMessageHandler;
import app.control.RequestDataHolder;
import app.control.ProviderUsageInfo;
import app.control.LocationRequestData;
import app.control.TimedEntry;
import app.filter.MappingFunction;
import app.brimevia.model.LocationPolicy;
import app.log.CodeNames;
import app.collections.BoundedLinkedList;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiUsageManager extends ManagerBase {
    public static final HashSet KNOWN_EVENTS = new HashSet(Arrays.asList(new String[]{"GPSON", "GPSOFF", "NLPON", "NLPOFF", "UKON", "UKOFF"}));
    public final LocationRequestData requestRegistry = RequestDataHolder.instance;
    /**
     * Maps a package name to a map keyed by the code from LocationPolicy.providerToCode; both
     * levels are created on first activation and are never removed here.
     */
    public final ConcurrentHashMap usageByPackage = new ConcurrentHashMap();
    /**
     * dumpCommands reads its target as a BoundedLinkedList of TimedEntry records.
     */
    public final LsiMessageHandler commandLog = new LsiMessageHandler(0);

    public ApiUsageManager(Context context, Looper looper) {
        super(context, looper);
    }

    @Override
    public final void onLocationRequestUpdated(long time, List list, RequestAction requestAction) {
        // Any other action leaves usage untouched; the consumer's action 0 activates and action 1
        // deactivates.
        if (requestAction == RequestAction.REQUEST) {
            list.forEach(new RequestUsageConsumer(this, time, 0));
        } else if (requestAction == RequestAction.REMOVE) {
            list.forEach(new RequestUsageConsumer(this, time, 1));
        }
    }

    public final void activateUsage(long time, ILocationRequestInfo iLocationRequestInfo) {
        String packageName = iLocationRequestInfo.getPackageName();
        Map map = (Map) this.usageByPackage.computeIfAbsent(packageName, new MappingFunction(18));
        String providerCode = LocationPolicy.providerToCode(iLocationRequestInfo.getProvider(), iLocationRequestInfo.getQuality());
        ProviderUsageInfo usageInfo = (ProviderUsageInfo) map.computeIfAbsent(providerCode, new MappingFunction(19));
        // An entry that is already active keeps its earlier start time, so elapsed time is
        // measured from the first request.
        if (!usageInfo.isActivated()) {
            usageInfo.startTime = time;
            FlpLog.debug("Set Activated provider usage info, PackageName=" + packageName + " / Provider=" + providerCode + " / Count=" + usageInfo.count + " / TotalTime=" + usageInfo.totalTime);
        } else {
            FlpLog.warn("ApiUsageManager_FLP", "Already activated provider by same package[" + packageName + "]");
        }
        // Counts grow on every call, active or not: two requests for the same package and provider
        // code give count 2 with one start time.
        usageInfo.count++;
        usageInfo.periodCount++;
        if (iLocationRequestInfo.isHighPowerRequest() && iLocationRequestInfo.getSmallestDisplacement() != 0.0f) {
            usageInfo.displacementCount++;
        }
    }

    public final void deactivateUsage(long time, ILocationRequestInfo iLocationRequestInfo) {
        String packageName = iLocationRequestInfo.getPackageName();
        Map map = (Map) this.usageByPackage.get(packageName);
        if (map == null) {
            FlpLog.warn("ApiUsageManager_FLP", "No request info for package, ".concat(String.valueOf(packageName)));
            return;
        }
        String providerToCode = LocationPolicy.providerToCode(iLocationRequestInfo.getProvider(), iLocationRequestInfo.getQuality());
        ProviderUsageInfo providerUsageInfo = (ProviderUsageInfo) map.get(providerToCode);
        if (providerUsageInfo == null) {
            FlpLog.warn("ApiUsageManager_FLP", "No providerUsageInfo for package[" + packageName + "] provider=" + providerToCode);
            return;
        }
        // Keep the usage active while another request of the same package and quality remains
        for (ILocationRequestInfo otherRequest : (List<ILocationRequestInfo>) this.requestRegistry.getRequestList(iLocationRequestInfo.getProvider())) {
            // The list is already limited to this provider, so matching package and quality means
            // the same provider code.
            if (otherRequest.getPackageName().equals(packageName) && otherRequest.getQuality() == iLocationRequestInfo.getQuality()) {
                FlpLog.debug("Still exist package which uses the provider");
                return;
            }
        }
        if (providerUsageInfo.isActivated()) {
            // Example: started at 1000 and removed at 4000 adds 3000 to both totalTime and
            // periodTime; startTime is then reset to 0 until the next activation sets it again.
            long elapsed = time - providerUsageInfo.startTime;
            providerUsageInfo.totalTime += elapsed;
            providerUsageInfo.periodTime += elapsed;
            providerUsageInfo.startTime = 0L;
            FlpLog.debug("Set deactivated provider usage info, PackageName=" + packageName + " / Provider=" + providerToCode + " / Count=" + providerUsageInfo.count + " / TotalTime=" + providerUsageInfo.totalTime);
            return;
        }
        FlpLog.error("ApiUsageManager_FLP", "The ProviderUsageInfo was not activated !!!!!!");
    }

    public final void dumpCommands(StringBuilder sb) {
        LsiMessageHandler lsiMessageHandler = this.commandLog;
        BoundedLinkedList boundedLinkedList = (BoundedLinkedList) lsiMessageHandler.target;
        // Legend for the command numbers printed after cmd=.
        sb.append("(cmd 0 : delete_aiding_data, 1 : force_time_injection, 2 : force_psds_injection)\n");
        int i = 0;
        for (TimedEntry timedEntry : (AbstractCollection<TimedEntry>) boundedLinkedList) {
            sb.append("[");
            CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", timedEntry.timestamp, sb, "] ");
            sb.append("pkg=");
            sb.append(timedEntry.packageName);
            sb.append(",");
            sb.append("cmd=");
            sb.append(timedEntry.command);
            // Three entries per line: a newline follows every third entry and the last one, and
            // three spaces follow the others; five entries print as lines of three and two, and an
            // empty log prints only the legend.
            sb.append((i == boundedLinkedList.size() - 1 || (i + 1) % 3 == 0) ? "\n" : "   ");
            i++;
        }
    }
}
