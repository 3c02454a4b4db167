/*
 * Mutable holder whose fields are set before it is passed to the LocationMode constructor; only
 * the timestamp is fixed at construction.
 */
package location.flp;

public final class LocationModeBuilder {
    public final long timestamp;
    public boolean locationMode;
    public boolean gps;
    public boolean nlp;
    public String packageName;
    public String value;
    public int source;

    public LocationModeBuilder(long timestamp){
        this.timestamp = timestamp;
    }
}
