package model;

/**
 * LongExtractor kind 7 negates startTime, so ascending order puts the latest first.
 */
public final class TimingRecord {
    public String label;
    public long startTime;
    public long endTime;
    public long totalTime;
}
