package stats;

/**
 * Plain mutable counters with public fields; nothing in this class synchronizes access to them.
 */
public final class SessionStats {
    public float weight;
    public int total;
    public int hits;
    public int misses;
    public int errors;
    public int drops;
    public int retries;
}
