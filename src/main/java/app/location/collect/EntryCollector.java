/*
 * Turns each (time, EventType) map entry it receives into a formatted state line. It appends the
 * line to a list stored under that time key in the groups map, creating the list on first use, so
 * lines with the same timestamp collect together.
 */
package app.location.collect;

import app.filter.MappingFunction;

import app.location.GnssDumpBuilder;

import app.state.EventCategory;

import app.state.EventType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

public final class EntryCollector implements Consumer {
    public final GnssDumpBuilder aggregator;
    public final Map groups;
    public final EventCategory location;
    public final Map results;

    public EntryCollector(GnssDumpBuilder aggregator, ConcurrentSkipListMap concurrentSkipListMap, EventCategory eventCategory, Map map) {
        this.aggregator = aggregator;
        this.groups = concurrentSkipListMap;
        this.location = eventCategory;
        this.results = map;
    }

    @Override
    public final void accept(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        // Serves only to throw NullPointerException when aggregator is null, since
        // formatState is static.
        this.aggregator.getClass();
        Long key = (Long) entry.getKey();
        // MappingFunction(9) supplies the new list when a key has none; later entries with the
        // same key append to that list in the order they arrive.
        MappingFunction mappingFunction = new MappingFunction(9);
        Map map = this.groups;
        ((List) map.computeIfAbsent(key, mappingFunction)).add(GnssDumpBuilder.formatState(this.location, (EventType) entry.getValue(), this.results));
    }
}
