/*
 * Removes one listener's requests for a single provider key on each accept. It picks the active or
 * paused list by which id set holds the listener, then passes the requests matching
 * ListenerIdPredicate mode 1 to a RequestRemover, which collects into a per-call list.
 * completedRecords is then pruned with TimePredicate mode 2, and the collected requests are
 * appended to the shared list.
 */
package app.control;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Runs once per key. The accepted string keys activeRequests/pausedRequests, while the listenerId
 * field holds the listener id checked against the id sets. Removed requests are appended to list.
 */
public final class StopRequestsConsumer implements Consumer {
    public final int importance;
    public final long timestamp;
    public final String listenerId;
    public final boolean locationCapability;
    public final ArrayList list;
    public final LocationRequestData state;

    public StopRequestsConsumer(LocationRequestData state, ArrayList list, long timestamp, String listenerId, int importance, boolean locationCapability) {
        this.state = state;
        this.list = list;
        this.timestamp = timestamp;
        this.listenerId = listenerId;
        this.importance = importance;
        this.locationCapability = locationCapability;
    }

    @Override
    public void accept(Object providerKey) {
        String provider = (String) providerKey;

        LocationRequestData data = this.state;
        // getClass() throws NullPointerException if state is null.
        data.getClass();

        ArrayList removedRequests = new ArrayList<>();

        HashSet activeIds = data.activeListenerIds;
        String lId = this.listenerId;

        List actives;

        // The active set is checked first, so an id present in both sets only affects the active
        // list.
        if (activeIds.contains(lId)) {
            actives = data.getRequestList(provider);
        } else if (data.pausedListenerIds.contains(lId)) {
            actives = (List) data.pausedRequests.get(provider);
        } else {
            // Neither set holds the id: the addAll below adds nothing, and completedRecords is not
            // pruned on this path.
            android.support.v4.media.session.FlpLog.warn("LocationRequestData_FLP", "Not included in both of Active and Paused request info list");
            list.addAll(removedRequests);
            return;
        }

        // A provider without a seeded list yields null here and throws. Seeded lists are
        // CopyOnWriteArrayList, so the stream walks a snapshot even if the list changes during
        // forEach.
        Stream stream = actives.stream();

        Predicate listenerIdMatch = new ListenerIdPredicate(lId, 1);

        Consumer consumer = new RequestRemover(
                data,
                timestamp,
                importance,
                locationCapability,
                actives,
                removedRequests,
                lId,
                provider
        );

        stream.filter(listenerIdMatch).forEach(consumer);


        Predicate predicate = new TimePredicate(2, timestamp);


        // This runs once per provider key, so stopping across six providers prunes six times with
        // the same timestamp.
        data.completedRecords.removeIf(predicate);

        list.addAll(removedRequests);
    }

}
