package app.brimevia.model;

/**
 * Contract for keyed, timestamped items that can test for and describe differences from another
 * item.
 */
public interface ReportableItem {
    String getKey();

    long getTimestamp();

    boolean differsFrom(ReportableItem other);

    String describeDifference(ReportableItem other);
}
