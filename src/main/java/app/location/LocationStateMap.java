/*
 * Builds a lookup table from each LocationConstants.STATE_TYPE constant to a fixed case number
 * from 1 to 36, filled once in a static initializer when the class loads. Indexing the array by a
 * constant's ordinal gives that constant's case number. The case number stays the same whatever
 * ordinal the running enum gives the constant.
 */
package app.location;

import android.location.LocationConstants;

public abstract class LocationStateMap {
    /**
     * Indexed by STATE_TYPE ordinal. A slot holds 1 to 36 for a constant listed below and 0 for
     * any constant not listed, so 0 means no mapped case.
     */
    public static final int[] $SwitchMap$android$location$LocationConstants$STATE_TYPE;

    static {
        // Sized by values().length so every ordinal of the running enum has a slot, including
        // constants beyond the 36 handled here; those extra slots keep Java's default of 0.
        int[] is = new int[LocationConstants.STATE_TYPE.values().length];
        // Each assignment sits in its own try, so a constant absent from the running enum raises
        // NoSuchFieldError for that line only. The error is swallowed, that case number goes
        // unused, and the remaining constants are still mapped.
        try {
            // For example, if LOCATION_REQUEST has ordinal 4 at run time, slot 4 becomes 1, so a
            // lookup for that constant gives case 1.
            is[LocationConstants.STATE_TYPE.LOCATION_REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.LOCATION_REMOVE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.LOCATION_UPDATE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.OP_CHANGED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.FOREGROUND_CHANGED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.PERMISSIONS_CHANGED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.ADD_DATA_LISTENER.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.REMOVE_DATA_LISTENER.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.UPDATE_DATA_LISTENER.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.SUPL_ADDRESS.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.REPORT_NFW_NOTIFICATION.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.XTRA.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.UPDATE_GNSS_INTERVAL.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.NAVIGATING.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.MOCK_PROVIDER_CHANGED.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.SEND_EXTRA_COMMAND.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.NOTIFICATION_LISTENER_CONNECTED.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.NOTIFICATION_LISTENER_DISCONNECTED.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.NOTIFICATION_POSTED.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.NOTIFICATION_REMOVED.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.ACTIVE_REQUEST_SYNC_FROM_LMS.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.MONITOR_SERVICE_CONNECTED.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.SET_LOCATION_ENABLED.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.SERVICE_STATE_CHANGED.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.SIM_STATE_CHANGED.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.FREEZE_STATE_CHANGED.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.SETTINGS_IGNORED_STATE_CHANGED.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.LOCATION_POWER_SAVE_CHANGED.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.DEVICE_STATIONARY_CHANGED.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.DEVICE_IDLE_CHANGED.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.MOTION_STATE_CHANGED.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.DEVICE_ACTIVITY_ERROR.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.SUPPORT_ALGORITHM_TYPE.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.AVAILABLE_MOTION_STOP.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            is[LocationConstants.STATE_TYPE.MOTION_POWER_DISABLE.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        // CP_CRASH is the last handled constant and gets the highest number, 36; another constant
        // would need its own try block with the next number, 37, to get a case.
        try {
            is[LocationConstants.STATE_TYPE.CP_CRASH.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        // The field is assigned only after every slot is filled, so readers see the complete table
        // once class initialization finishes.
        $SwitchMap$android$location$LocationConstants$STATE_TYPE = is;
    }
}
