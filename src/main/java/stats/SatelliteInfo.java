/*
 * A plain mutable record of satellite counts and C/N0 averages, with a field-by-field copy. A
 * timestamp of 0 means no update has been stored, so latestUpdate returns null in that case and a
 * copy otherwise.
 */
package stats;

/**
 * One satellite status summary, filled by GnssEventTask: used counts per constellation, counts of
 * satellites at or above 25, 30 and 35 dB-Hz, the visible count and the top-6 and top-4 C/N0
 * averages.
 */
public final class SatelliteInfo {
    public long timestamp;
    public int usedSv;
    public int usedL5Sv;
    public int usedGps;
    public int usedGlo;
    public int usedBds;
    public int usedGal;
    public int count25;
    public int count30;
    public int count35;
    public int visibleSv;
    public int top6Avg;
    public int top4Avg;

    /** A copy of the current values. */
    public final SatelliteInfo snapshot() {
        // Every field is a primitive, so the copy stays unchanged when the source changes later. A
        // field added to the class must also be copied here, or snapshots and latestUpdate
        // silently lose it.
        SatelliteInfo copy = new SatelliteInfo();
        copy.timestamp = timestamp;
        copy.usedSv = usedSv;
        copy.usedL5Sv = usedL5Sv;
        copy.usedGps = usedGps;
        copy.usedGlo = usedGlo;
        copy.usedBds = usedBds;
        copy.usedGal = usedGal;
        copy.count25 = count25;
        copy.count30 = count30;
        copy.count35 = count35;
        copy.visibleSv = visibleSv;
        copy.top6Avg = top6Avg;
        copy.top4Avg = top4Avg;
        return copy;
    }

    /** A copy of the last received update, or null when none was received (timestamp 0). */
    public final SatelliteInfo latestUpdate() {
        return timestamp == 0L ? null : snapshot();
    }
}
