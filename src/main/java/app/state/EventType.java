/*
 * Contract shared by event states: a text label, a numeric code and an ongoing flag.
 */
package app.state;

public interface EventType {
    String describe();
    int getCode();
    boolean isOngoing();
}
