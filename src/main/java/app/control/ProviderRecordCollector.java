/*
 * Consumer that appends to the caller's list in place. Mode 0 stores an ILocationRequestInfo as it
 * is. Modes 1 and 2 and any other mode wrap the incoming map in a LogEntry tagged NLPA, NSPC or
 * PKPU.
 */
package app.control;

import com.android.server.location.nsflp.ILocationRequestInfo;

import app.brimevia.bigdata.LogEntry;
import app.brimevia.model.LocationFeature;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

public final class ProviderRecordCollector implements Consumer {
    public final int mode;
    public final ArrayList records;

    /**
     * records is kept by reference, so the caller sees each added item.
     */
    public ProviderRecordCollector(int mode, ArrayList records) {
        this.mode = mode;
        this.records = records;
    }

    @Override
    public void accept(Object object) {
        switch (mode) {
            case 0: {
                records.add((ILocationRequestInfo) object);
                return;
            }
            case 1: {
                Map<String, ?> map = (Map<String, ?>) object;
                LogEntry record = new LogEntry(LocationFeature.NLPA, map);
                records.add(record);
                return;
            }
            case 2: {
                Map<String, ?> map = (Map<String, ?>) object;
                LogEntry record = new LogEntry(LocationFeature.NSPC, map);
                records.add(record);
                return;
            }
            default: {
                Map<String, ?> map = (Map<String, ?>) object;
                LogEntry record = new LogEntry(LocationFeature.PKPU, map);
                records.add(record);
            }
        }
    }
}
