/*
 * Gathers the requests made by one listener into a shared list, across a map of app ids to request
 * lists; accept takes a key and a list value, as Map.forEach supplies them.
 */
package app.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * For each map value, passes the requests whose listener id equals listenerId to
 * RecordCollector along with collected.
 */
public final class ListenerCollector implements BiConsumer {
    public final String listenerId;
    public final ArrayList collected;

    public  ListenerCollector(String listenerId, ArrayList collected) {
        this.listenerId = listenerId;
        this.collected = collected;
    }

    @Override
    public final void accept(Object appId, Object providers) {
        Stream stream = ((List) providers).stream();
        Predicate filter = new ListenerIdPredicate(this.listenerId, 4);
        // Fails here, before any streaming, when no target list was given.
        Objects.requireNonNull(collected);
        stream.filter(filter).forEach(new RecordCollector(0, collected));
    }
}
