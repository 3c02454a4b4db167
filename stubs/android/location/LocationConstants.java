// Stand-in for the vendor location framework's android.location.LocationConstants: the state types
// the framework reports on INSLocationManager.onStateUpdated, the reasons a request is paused and
// the data-listener types (both Parcelable, carried in the state Bundles).
package android.location;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocationConstants {
    private LocationConstants() {
    }

    /** An enum constant parcelled as its name. */
    interface ParcelableByName extends Parcelable {
        @Override
        default int describeContents() {
            return 0;
        }

        @Override
        default void writeToParcel(Parcel dest, int flags) {
            dest.writeString(((Enum<?>) this).name());
        }
    }

    /** Reads back what ParcelableByName wrote. */
    static <E extends Enum<E>> Parcelable.Creator<E> byName(Class<E> type) {
        return new Parcelable.Creator<E>() {
            @Override
            public E createFromParcel(Parcel in) {
                return Enum.valueOf(type, in.readString());
            }

            @Override
            @SuppressWarnings("unchecked")
            public E[] newArray(int size) {
                return (E[]) java.lang.reflect.Array.newInstance(type, size);
            }
        };
    }

    public enum STATE_TYPE {
        LOCATION_REQUEST,
        LOCATION_REMOVE,
        LOCATION_UPDATE,
        OP_CHANGED,
        FOREGROUND_CHANGED,
        PERMISSIONS_CHANGED,
        ADD_DATA_LISTENER,
        REMOVE_DATA_LISTENER,
        UPDATE_DATA_LISTENER,
        SUPL_ADDRESS,
        REPORT_NFW_NOTIFICATION,
        XTRA,
        UPDATE_GNSS_INTERVAL,
        NAVIGATING,
        MOCK_PROVIDER_CHANGED,
        SEND_EXTRA_COMMAND,
        NOTIFICATION_LISTENER_CONNECTED,
        NOTIFICATION_LISTENER_DISCONNECTED,
        NOTIFICATION_POSTED,
        NOTIFICATION_REMOVED,
        ACTIVE_REQUEST_SYNC_FROM_LMS,
        MONITOR_SERVICE_CONNECTED,
        SET_LOCATION_ENABLED,
        SERVICE_STATE_CHANGED,
        SIM_STATE_CHANGED,
        FREEZE_STATE_CHANGED,
        SETTINGS_IGNORED_STATE_CHANGED,
        LOCATION_POWER_SAVE_CHANGED,
        DEVICE_STATIONARY_CHANGED,
        DEVICE_IDLE_CHANGED,
        MOTION_STATE_CHANGED,
        DEVICE_ACTIVITY_ERROR,
        SUPPORT_ALGORITHM_TYPE,
        AVAILABLE_MOTION_STOP,
        MOTION_POWER_DISABLE,
        CP_CRASH
    }

    /** Why a request was paused ("reason" in an OP_CHANGED Bundle). */
    public enum PAUSED_BY implements ParcelableByName {
        APP_OPS,
        FOREGROUND,
        BACKGROUND,
        UNKNOWN;

        public static final Creator<PAUSED_BY> CREATOR = byName(PAUSED_BY.class);
    }

    /**
     * Kind of a data listener ("listenerType" in the data-listener Bundles). Passive kinds only
     * receive data; MEASUREMENTS runs the engine and is tracked as a "measurement" request. Each kind
     * has the number of listener ids one package/uid may hold before it is reported.
     */
    public enum LISTENER_TYPE implements ParcelableByName {
        GNSS_STATUS(true, 10),
        NMEA(true, 10),
        NAVIGATION_MESSAGE(true, 10),
        ANTENNA_INFO(true, 10),
        MEASUREMENTS(false, 10);

        private final boolean passive;
        private final int maxListenerIdThreshold;

        LISTENER_TYPE(boolean passive, int maxListenerIdThreshold) {
            this.passive = passive;
            this.maxListenerIdThreshold = maxListenerIdThreshold;
        }

        public boolean isPassiveType() {
            return passive;
        }

        public int getMaxListenerIdThreshold() {
            return maxListenerIdThreshold;
        }

        public static final Creator<LISTENER_TYPE> CREATOR = byName(LISTENER_TYPE.class);
    }
}
