/*
 * Counts network location activity. monitor tallies each report by source and credits one package
 * per report; getSourceCount and getTopEntry read these counts back. The credited request is taken
 * from the foreground requests when any exist, otherwise from the background ones, and it is the
 * smallest by two LongExtractor keys.
 */
package app.filter;

import android.support.v4.media.session.FlpLog;

import com.android.server.location.nsflp.ILocationRequestInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NlpMonitor {
    public final HashMap sourceCounts;
    public final HashMap packageCounts;

    public NlpMonitor() {
        this.sourceCounts = new HashMap();
        this.packageCounts = new HashMap();
    }

    public static ILocationRequestInfo pickRequest(ArrayList requests) {
        if (requests.isEmpty()) {
            return null;
        }
        // The second key only breaks ties on the first.
        return (ILocationRequestInfo) requests.stream().min(Comparator.comparingLong(new LongExtractor(1)).thenComparingLong(new LongExtractor(2))).orElse(null);
    }

    public final Integer getSourceCount(String source) {
        Integer count = (Integer) this.sourceCounts.get(source);
        // A source that has never been seen reports 0 rather than null.
        int n = count != null ? count.intValue() : 0;
        return n;
    }

    public final Map.Entry getTopEntry() {
        Map.Entry topEntry = null;
        if (this.packageCounts.isEmpty()) {
            return topEntry;
        }
        // Ties between packages with equal counts are settled by HashMap iteration order.
        topEntry = (Map.Entry) packageCounts.entrySet().stream().max(Comparator.comparingInt(new ValueExtractor(0))).orElse(null);
        return topEntry;
    }

    public final void monitor(String source, List requests) {
        FlpLog.debug("monitorNlp, source=" + source);
        // merge starts a new source at 1; for a known source SumOperator adds 1, so 3 becomes 4.
        sourceCounts.merge(source, 1, new SumOperator(0));

        ArrayList fgList = new ArrayList();
        ArrayList bgList = new ArrayList();

        for (Object request : requests) {
            ILocationRequestInfo locationRequest = (ILocationRequestInfo) request;
            if (locationRequest.isForeground()) {
                fgList.add(locationRequest);
            } else {
                bgList.add(locationRequest);
            }
        }

        // An empty request list credits no package, but the source is still counted above.
        ILocationRequestInfo picked = pickRequest(fgList.isEmpty() ? bgList : fgList);
        if (picked != null) {
            packageCounts.merge(picked.getPackageName(), 1, new SumOperator(0));
            FlpLog.info("NlpMonitor_FLP", "monitorNlp, package=" + picked.getPackageName() + "/ interval=" + picked.getInterval());
        }
    }
}
