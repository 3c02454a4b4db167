/*
 * Integer-keyed map of EventType values that adds nothing to HashMap.
 */
package xtra;

import app.state.EventType;

import java.util.HashMap;

public final class EventTypeMap extends HashMap<Integer, EventType> {
}
