package model;

/**
 * Mutable record of one position mode: its session count, runtime and top package.
 */
public final class CountRecord {
    public int mode;
    public int sessionCount;
    public long runtime;
    public String topPackage;
}
