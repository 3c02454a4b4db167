/*
 * Consumer of Map.Entry items that writes each one into a shared target map in one of three ways,
 * chosen by kind at construction. Kinds 0 and 1 store the EventType key as text and the Long value
 * as a formatted duration under a fixed key pair, so each entry overwrites the one before. Any
 * other kind groups formatted Integer values into lists keyed by the entry's Long key.
 */
package app.log;

import app.filter.MappingFunction;
import app.brimevia.model.TimeFormat;
import app.state.EventType;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class MapEntryWriter implements Consumer {
    public final Map target;
    public final int kind;


    @Override
    public final void accept(Object entry) {
        Map.Entry entry1;
        String keyStr;
        switch (kind) {
            case 0:
                entry1 = (Map.Entry) entry;
                keyStr = ((EventType) entry1.getKey()).toString();
                target.put("TBAT", keyStr);
                target.put("TBAD", TimeFormat.formatDuration((Long) entry1.getValue()));
                break;
            case 1:
                entry1 = (Map.Entry) entry;
                keyStr = ((EventType) entry1.getKey()).toString();
                target.put("TFDS", keyStr);
                target.put("TFDD", TimeFormat.formatDuration((Long) entry1.getValue()));
                break;
            default:
                entry1 = (Map.Entry) entry;
                // Groups the values by their Long key
                ((List) target.computeIfAbsent((Long) entry1.getKey(),
                        new MappingFunction(8))).
                        add(TimeFormat.format(0L) +
                                TimeFormat.format(((Integer) entry1.getValue()).intValue()));
                break;

        }
    }
    public MapEntryWriter(AbstractMap target, int kind )
    {
        this.kind=kind;
        this.target=target;
    }
}
