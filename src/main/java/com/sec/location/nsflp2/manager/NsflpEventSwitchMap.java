/*
 * Precomputes a lookup from EventType ordinals to the branch numbers that handleEvent switches on.
 */
package com.sec.location.nsflp2.manager;

public abstract class NsflpEventSwitchMap {
    // Maps EventType ordinals to the case numbers used by FlpEventManager.handleEvent
    public static final int[] SWITCH_MAP_EVENT_TYPE;

    static {
        // Sized from values().length so that every ordinal has a slot. Ordinals given no entry
        // below keep 0, which handleEvent sends to its default branch.
        int[] cases = new int[event.EventType.values().length];
        try {
            cases[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            cases[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            cases[3] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            // Ordinal 1 maps to branch 4, the boot-completion branch. The indices are fixed
            // ordinals, so reordering EventType constants changes which branch each event reaches.
            cases[1] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            cases[7] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            cases[8] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            cases[5] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            cases[4] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            cases[9] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            cases[6] = 10;
        } catch (NoSuchFieldError e) {}
        SWITCH_MAP_EVENT_TYPE = cases;
    }
}
