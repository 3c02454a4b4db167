package gnss2;

import app.brimevia.model.TimeFormat;

import java.util.ArrayList;

/**
 * Accumulates a count and a running total per category. The getters return
 * TimeFormat.average(count, total), always with the count first.
 */
public final class SessionCounters {

    public String nameOne, nameTwo, nameThree, nameFour;

    public ArrayList history;

    public long bothDuration, firstOnlyDuration, secondOnlyDuration, neitherDuration, unflaggedSessionTime, firstFixTime;
    public long lastFixTime, gpsTime, networkTime, passiveTime, fusedTime, idleTime, activeTime, totalTime;
    public long activeStart;
    public long activeEnd;

    public int flaggedSessionCount, unflaggedSessionCount, screenOnCount, screenOffCount;
    public int requestCount, fixCount, lostCount, timeoutCount, errorCount, restartCount, pauseCount, resumeCount, indoorCount, outdoorCount;
    public int bothCount, firstOnlyCount, secondOnlyCount, neitherCount;
    public int activeCount;

    public String primaryPackage;
    public String secondaryPackage;
    public String tertiaryPackage;
    public String quaternaryPackage;
    public String fifthPackage;

    public int primaryCount, secondaryCount, tertiaryCount, quaternaryCount, fifthCount;
    public long flaggedSessionTime;

    /**
     * Picks the flagged or unflagged pair filled by addSession. What a zero count yields is left
     * to TimeFormat.average.
     */
    public final long getSessionTime(boolean flagged) {
        if (flagged) {
            return TimeFormat.average(flaggedSessionCount, flaggedSessionTime);
        }
        return TimeFormat.average(unflaggedSessionCount, unflaggedSessionTime);
    }

    /**
     * The (first, second) to bucket mapping must match addSample and getCount, or averages pair
     * one bucket's count with another's total.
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

    /**
     * Totals are plain long sums with no overflow or negative-duration check.
     */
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
     * Each call lands in exactly one of the four buckets, so the four counts sum to the number of
     * calls.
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
