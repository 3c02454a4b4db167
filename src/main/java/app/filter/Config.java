/*
 * Mutable holder of request settings; DefaultConfig builds the default instance.
 */
package app.filter;

public final class Config {
    public long stopTime;
    public boolean fixed;
    public String provider;
    public long startTime;
    public int interval;
    public int operationMode;
}
