/*
 * A mutable holder of a single untyped reference, null until set.
 */
package link;

/**
 * One end of a two-way link; LocationStatsCollector.setOwner keeps both ends pointing at each
 * other.
 */
public final class Linkable {
    public Object owner;
}
