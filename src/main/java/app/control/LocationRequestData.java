/*
 * Keeps location requests in per-provider lists, one set active and one set paused, plus sets of
 * the listener ids seen in each. addRequest picks the active or paused side by isAllowed and caps
 * each provider's active list. The lookup methods flatten the per-provider lists, but return
 * nothing when the matching id set is empty. requestHistory feeds getRequestRecords, which turns
 * the stored requests into sorted snapshots.
 */
package app.control;

import com.android.server.location.nsflp.ILocationRequestInfo;

import app.collections.BoundedLinkedList;
import app.filter.LongExtractor;
import app.filter.MappingFunction;
import app.brimevia.model.LocationPolicy;
import locationhelper.LocationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class LocationRequestData {
    /**
     * Only these six names get lists in the constructor. For any other provider, getRequestList
     * returns null and addRequest throws.
     */
    public final HashSet knownProviders = new HashSet<>(Arrays.asList("gps", "network", "fused", "GMS_FUSED", "slocation", "measurement"));

    public final HashMap listenerMap = new HashMap<>();

    /**
     * Holds ILocationRequestInfo objects, which getRequestRecords expands through InfoMapper(0).
     */
    public final BoundedLinkedList requestHistory = new BoundedLinkedList(100);
    /**
     * Pruned by StopRequestsConsumer using a TimePredicate on each call.
     */
    public final BoundedLinkedList completedRecords = new BoundedLinkedList(100);

    /**
     * Maps provider name to a CopyOnWriteArrayList, so streams over a list iterate a snapshot
     * while other threads add to it.
     */
    public final ConcurrentHashMap activeRequests = new ConcurrentHashMap();
    public final ConcurrentHashMap pausedRequests = new ConcurrentHashMap();
    /**
     * addRequest adds to these two sets while synchronized on the set itself. Their emptiness
     * gates getAllActiveRequests and getAllRequests.
     */
    public final HashSet activeListenerIds = new HashSet();
    public final HashSet pausedListenerIds = new HashSet();

    /**
     * Filled when the package is in the matching LocationPolicy set and the request is high power.
     * Such a request is still stored in the provider lists as well.
     */
    public final CopyOnWriteArraySet highPowerRequests = new CopyOnWriteArraySet();
    public final HashSet ignoredPackages = new HashSet();
    public final CopyOnWriteArraySet trackingRequests = new CopyOnWriteArraySet();

    public final Object lock = new Object();

    public LocationRequestData() {
        for (Object provider : this.knownProviders) {
            this.activeRequests.put(provider, new CopyOnWriteArrayList());
            this.pausedRequests.put(provider, new CopyOnWriteArrayList());
        }
    }

    /**
     * Returns true when the request is stored. It returns false when the provider's active list
     * already holds 10000 entries, in which case every known provider's lists are cleared and
     * LocationHelper.enabled is set to false. The listener id is added before the size check, so
     * it stays in activeListenerIds even when the request is rejected.
     */
    public final boolean addRequest(ILocationRequestInfo request) {
        String listenerId = request.getListenerId();
        String provider = request.getProvider();

        // This set and trackingRequests are tracked in addition to the lists below, not instead
        // of them.
        if (LocationPolicy.extendedPrimarySet.contains(request.getPackageName()) && request.isHighPowerRequest()) {
            this.highPowerRequests.add(request);
        }

        if (LocationPolicy.quaternaryEncodedSet.contains(request.getPackageName()) && request.isHighPowerRequest()) {
            this.trackingRequests.add(request);
        }

        if (request.isAllowed()) {
            synchronized (this.activeListenerIds) {
                this.activeListenerIds.add(listenerId);
            }

            List items = (List) this.activeRequests.get(provider);
            Objects.requireNonNull(items);
            int size = items.size();
            // Example: a list of 9999 accepts the request and reaches 10000. The next allowed
            // request for that provider triggers the clear.
            if (size < 10000) {
                // Returns the same list that items refers to.
                List list = getRequestList(provider);
                list.add(request);

                return true;
            } else {
                android.support.v4.media.session.FlpLog.error("LocationRequestData_FLP", "Size of requestedProvider list is over MAX SIZE");
                android.support.v4.media.session.FlpLog.info("LocationRequestData_FLP", "blockRequestList called");

                // too many requests: clear every provider's lists and disable further tracking
                this.knownProviders.forEach(new EventDispatcher(0, this));

                LocationHelper.enabled = false;
                return false;
            }
        } else {
            synchronized (this.pausedListenerIds) {
                this.pausedListenerIds.add(listenerId);
            }

            // The paused side has no size cap.
            List items = (List) this.pausedRequests.get(provider);
            items.add(request);

            return true;
        }
    }

    /**
     * Checks whether any active or paused request for this provider matches listenerId under
     * ListenerIdPredicate mode 3.
     */
    public final boolean hasRequest(String listenerId, String provider) {
        List one = this.getRequestList(provider);
        List all = null;
        if (one != null && !one.isEmpty()) {
            // Copies the active list so the addAll below does not put paused entries into the
            // stored list.
            all = new CopyOnWriteArrayList(one);
        }

        List two = (List) this.pausedRequests.get(provider);
        if (two != null && !two.isEmpty()) {
            if (all == null) {
                // With no active entries, the paused list itself is used. It is only streamed,
                // never changed.
                all = two;
            } else {
                all.addAll(two);
            }
        }

        if (all == null) {
            return false;
        } else {
            Predicate predicate = new ListenerIdPredicate(listenerId, 3);
            Stream stream = all.stream();
            return stream.anyMatch(predicate);
        }
    }

    public final List getRequestList(String provider) {
        return (List) this.activeRequests.get(provider);
    }

    /**
     * Flattens every provider's active list with MappingFunction(23). Returns the immutable empty
     * list whenever activeListenerIds is empty, even if some lists still hold requests.
     */
    public final List getAllActiveRequests() {
        List output;
        output = Collections.EMPTY_LIST;
        if (!this.activeListenerIds.isEmpty()) {
            Stream stream = this.activeRequests.values().stream().flatMap(new MappingFunction(23));
            output = (List) stream.collect(Collectors.toList());
        }
        return output;
    }

    /**
     * Example: 150 snapshots in the history lose the 50 with the earliest start times. The
     * remaining 100 are returned in LongExtractor(3) order.
     */
    public final List getRequestRecords(long timestamp) {
        // Keeps the 100 snapshots with the latest start time, then re-sorts just those by the
        // LongExtractor(3) key. Each pending request may yield several snapshots.
        Stream stream = this.requestHistory.stream().map(new InfoMapper(0, timestamp)).flatMap(new MappingFunction(23)).sorted(new StartTimeComparator()).limit(100L);
        stream = stream.sorted(Comparator.comparingLong(new LongExtractor(3)));
        return (List) stream.collect(Collectors.toList());
    }


    /**
     * Active requests come first, then paused ones. The result is immutable and empty only when
     * both id sets are empty, and a new ArrayList otherwise.
     */
    public final List getAllRequests() {
        List output;
        boolean noActiveIds = this.activeListenerIds.isEmpty();
        if (!noActiveIds || !this.pausedListenerIds.isEmpty()) {
            output = new ArrayList<>();
            List activeRequests = this.getAllActiveRequests();
            output.addAll(activeRequests);

            List items;
            // The paused part is skipped when no paused listener id has been seen.
            if (this.pausedListenerIds.isEmpty()) {
                items = Collections.EMPTY_LIST;
            } else {
                Stream stream = this.pausedRequests.values().stream().flatMap(new MappingFunction(23));
                items = (List) stream.collect(Collectors.toList());
            }

            output.addAll(items);
            return output;
        } else {
            output = Collections.EMPTY_LIST;
        }

        return output;
    }
}
