/*
 * Consumer that appends to a caller-supplied list. Mode 0 stores an ILocationRequestInfo as it is.
 * Any other mode turns an NlpAccuracyEvaluator into a string map of its source name, the mean and
 * standard deviation of its accuracies and distance deltas, and its fix count.
 */
package app.control;

import com.android.server.location.nsflp.ILocationRequestInfo;

import app.filter.NlpAccuracyEvaluator;
import app.brimevia.model.TimeFormat;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class RecordCollector implements Consumer {
    public final int mode;
    public final List output;

    public RecordCollector(int indicator, ArrayList list) {
        this.mode = indicator;
        this.output = list;
    }

    @Override
    public void accept(Object param) {
        switch (this.mode) {
            case 0: {
                output.add((ILocationRequestInfo) param);
                return;
            }
            default:
                // summarize an accuracy evaluator as a key/value map
                NlpAccuracyEvaluator accuracyEvaluator = (NlpAccuracyEvaluator) param;

                // A LinkedHashMap keeps the key order SRC, AAVG, ADEV, DAVG, DDEV, FIX in the
                // output.
                AbstractMap map = new LinkedHashMap<>();

                map.put("SRC", accuracyEvaluator.name);

                CopyOnWriteArrayList accuracies = accuracyEvaluator.accuracies;
                // The statistics come from TimeFormat helpers and are stored as strings, like
                // every other value here.
                map.put("AAVG", String.valueOf(TimeFormat.average(accuracies)));
                map.put("ADEV", String.valueOf(TimeFormat.standardDeviation(accuracies)));

                CopyOnWriteArrayList distanceDeltas = accuracyEvaluator.distanceDeltas;
                map.put("DAVG", String.valueOf(TimeFormat.average(distanceDeltas)));
                map.put("DDEV", String.valueOf(TimeFormat.standardDeviation(distanceDeltas)));

                map.put("FIX", String.valueOf(accuracyEvaluator.fixCount));

                output.add(map);
        }
    }
}
