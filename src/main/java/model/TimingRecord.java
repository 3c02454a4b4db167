package model;

/**
 * LongExtractor kind 7 negates requestCount, so ascending order puts the busiest first.
 */
public final class TimingRecord {
    public String label;
    public long requestCount;
    public long acceptProviderCount;
    public long acceptNoProviderCount;
}
