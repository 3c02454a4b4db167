/*
 * Location settings sources, each carrying one mutable enabled flag that starts false.
 */
package com.sec.location.nsflp2.manager;

public enum LocationSource {
    LOCATION_MODE,
    GPS_PROVIDER,
    NETWORK_PROVIDER,
    LOCATION_KILL_SWITCH;

    public boolean enabled;

    LocationSource() {
        this.enabled = false;
    }
}
