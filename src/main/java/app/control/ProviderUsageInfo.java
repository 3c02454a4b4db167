/*
 * Plain mutable counters for one package and provider, updated in place by their owner; the class
 * does no locking of its own.
 */
package app.control;

/**
 * Use of one provider (or one ON/OFF setting event) by one package. count and totalTime add up
 * for the dump; periodCount, periodTime, displacementCount and the user seconds are the daily
 * figures, cleared when the daily log is sent. startTime is the elapsed time the provider became
 * active, 0 while inactive.
 */
public final class ProviderUsageInfo {
    public int count;
    public int periodCount;
    public int displacementCount;
    public long startTime;
    public long totalTime;
    public long periodTime;
    public int userEnabledSec;
    public int userGpsSec;
    public int userFusedSec;

    public final boolean isActivated() {
        return startTime != 0L;
    }
}
