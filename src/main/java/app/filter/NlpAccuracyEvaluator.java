/*
 * Gathers samples of distance error and reported accuracy for network fixes, with a running fix
 * count. LocationEvaluator feeds it through addSample, ActionConsumer kind 0 clears it, and
 * toString reports the average and standard deviation of both lists.
 */
package app.filter;

import android.support.v4.media.session.FlpLog;

import app.brimevia.model.TimeFormat;

import java.util.concurrent.CopyOnWriteArrayList;

public final class NlpAccuracyEvaluator {
    /**
     * Copy-on-write lists let toString iterate a snapshot while samples are added from another
     * thread; each add copies the backing array.
     */
    public final CopyOnWriteArrayList distanceDeltas;
    public final CopyOnWriteArrayList accuracies;
    public int fixCount;
    public final String name;

    public NlpAccuracyEvaluator(String name) {
        this.name = name;
        this.distanceDeltas = new CopyOnWriteArrayList();
        this.accuracies = new CopyOnWriteArrayList();
        this.fixCount = 0;
    }

    /**
     * Adds to both lists together, so entries at the same index belong to the same fix, and logs
     * the new count.
     */
    public final void addSample(float distanceDelta, float accuracy) {
        this.fixCount++;
        this.distanceDeltas.add(Float.valueOf(distanceDelta));
        this.accuracies.add(Float.valueOf(accuracy));
        StringBuilder sb = new StringBuilder();
        sb.append("update nlp [");
        sb.append(this.name);
        sb.append("] fixCount=");
        sb.append(this.fixCount);
        sb.append("/distDelta=");
        sb.append(distanceDelta);
        sb.append("/accuracy=");
        sb.append(accuracy);
        FlpLog.info("NlpAccuracyEvaluator_FLP", sb.toString());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(this.name);
        sb.append("] Fix=");
        sb.append(this.fixCount);
        sb.append(" / DistDeltaAverage=");
        sb.append(TimeFormat.average(this.distanceDeltas));
        sb.append(" / DistDeltaDeviation=");
        sb.append(TimeFormat.standardDeviation(this.distanceDeltas));
        sb.append(" / AccuracyAvg=");
        sb.append(TimeFormat.average(this.accuracies));
        sb.append(" / AccuracyDev=");
        sb.append(TimeFormat.standardDeviation(this.accuracies));
        String summary = sb.toString();
        return summary;
    }
}
