/*
 * Mutable fields set before this is passed to the Enablement constructor; the timestamp is fixed.
 */
package location.flp;

public final class EnablementBuilder {
    public final long timestamp;
    public boolean enabled;
    public String packageName;
    public int value;

    public EnablementBuilder(long timestamp){
        this.timestamp = timestamp;
    }
}
