/*
 * Declares two interference kinds: RF_NOISE and TUNNEL_RECORY.
 */
package com.sec.location.nsflp2.manager;

public enum InterferenceType {
    RF_NOISE,
    TUNNEL_RECORY;

    InterferenceType() {
    }
}
