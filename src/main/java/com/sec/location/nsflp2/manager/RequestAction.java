/*
 * Kinds of location-request change passed to managers along with an updated request list.
 */
package com.sec.location.nsflp2.manager;

public enum RequestAction {
    REQUEST,
    REMOVE,
    PAUSE,
    RESUME,
    TRACKING_CHANGED,
    FOREGROUND_CHANGED
}
