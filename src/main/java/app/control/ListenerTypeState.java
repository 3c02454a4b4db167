/*
 * Holds the listener bookkeeping for one listener type: the tokens per app key, the keys already
 * reported as over the limit, and when the first token of each key arrived.
 */
package app.control;

import android.location.LocationConstants;

import java.util.HashMap;
import java.util.HashSet;

public final class ListenerTypeState {
    public final LocationConstants.LISTENER_TYPE type;
    public final HashMap listenersByKey; // Map<String, HashSet<String>>
    public final HashSet activeKeys;     // HashSet<String>
    public final HashMap startTimes;     // HashMap<String, Long>


    public ListenerTypeState(LocationConstants.LISTENER_TYPE listenerType) {
        this.listenersByKey = new HashMap();
        this.startTimes = new HashMap();
        this.type = listenerType;
        this.activeKeys = new HashSet();
    }
}
