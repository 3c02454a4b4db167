/*
 * Accumulates counts and summed durations of sessions in two separate groupings and reports
 * per-bucket averages. addSession splits sessions by one flag into flagged and unflagged totals;
 * addSample splits samples by two flags into four buckets: both, first only, second only and
 * neither. Each add raises a count and adds to the matching total, and the getters hand that count
 * and total to TimeFormat.average, so a count and its total must always be updated together. The
 * XTRA, IZAT, SUPL and error fields are set directly by outside code.
 */
package gnss2;

import app.brimevia.model.TimeFormat;

import java.util.ArrayList;

public final class SessionCounters {

    public String xtraLastSuccessDataType, xtraLastSuccessFileName, xtraLastFailDataType, xtraLastFailFileName;

    /**
     * The NLP accuracy evaluators that had evaluable fixes.
     */
    public ArrayList nlpAccuracyList;

    public long bothDuration, firstOnlyDuration, secondOnlyDuration, neitherDuration, unflaggedSessionTime;
    public long xtraLastSuccessTime, xtraLastFailTime, izatLastSuccessTime, izatLastFailTime, appInjectLastSuccessTime, appInjectLastFailTime, integrityTime;
    public long fixSessionTime;
    public long tunnelCount, longTunnelCount;

    public int flaggedSessionCount, unflaggedSessionCount, sessionCount, singleStateSessionCount, unmatchedSessionCount;
    public int suplSessionCount, suplTriggerCount, suplTriggerSuccessCount, xtraDownloadCount, xtraDownloadSuccessCount, izatDownloadCount, izatDownloadSuccessCount, appInjectCount, appInjectSuccessCount;
    public int bothCount, firstOnlyCount, secondOnlyCount, neitherCount;
    public int fixSessionCount, assertCount;

    public String suplTriggerTopError;
    public String suplTopError;
    public String xtraTopError;
    public String izatTopError;
    public String appInjectTopError;

    public int suplTriggerTopErrorCount, suplTopErrorCount, xtraTopErrorCount, izatTopErrorCount, appInjectTopErrorCount;
    public long flaggedSessionTime;

    /**
     * Reads the flagged or unflagged count and total pair that addSession writes; the averaging
     * itself is left to TimeFormat.average.
     */
    public final long getSessionTime(boolean flagged) {
        if (flagged) {
            return TimeFormat.average(flaggedSessionCount, flaggedSessionTime);
        }
        return TimeFormat.average(unflaggedSessionCount, unflaggedSessionTime);
    }

    /**
     * The two flags choose the bucket exactly as addSample does; for example first=true and
     * second=false averages firstOnlyDuration over firstOnlyCount.
     */
    public final long getDuration(boolean first, boolean second) {
        if (first) {
            if (second) {
                return TimeFormat.average(bothCount, bothDuration);
            } else {
                return TimeFormat.average(firstOnlyCount, firstOnlyDuration);
            }
        } else if (second) {
            return TimeFormat.average(secondOnlyCount, secondOnlyDuration);
        } else {
            return TimeFormat.average(neitherCount, neitherDuration);
        }
    }

    /**
     * Returns the count of the bucket chosen by the same flag table, without its duration.
     */
    public final int getCount(boolean first, boolean second) {
        if (first) {
            if (second) {
                return bothCount;
            } else {
                return firstOnlyCount;
            }
        } else if (second) {
            return secondOnlyCount;
        } else {
            return neitherCount;
        }
    }

    public final void addSession(long duration, boolean flagged) {
        if (flagged) {
            flaggedSessionCount++;
            flaggedSessionTime += duration;
        } else {
            unflaggedSessionCount++;
            unflaggedSessionTime += duration;
        }
    }

    /**
     * Each call touches exactly one of the four count and duration pairs; a call with (500, false,
     * true) adds one to secondOnlyCount and 500 to secondOnlyDuration. The sums are not checked
     * for overflow.
     */
    public final void addSample(long duration, boolean first, boolean second) {
        if (first) {
            if (second) {
                bothCount++;
                bothDuration += duration;
            } else {
                firstOnlyCount++;
                firstOnlyDuration += duration;
            }
        } else if (second) {
            secondOnlyCount++;
            secondOnlyDuration += duration;
        } else {
            neitherCount++;
            neitherDuration += duration;
        }
    }

}
