/*
 * Reacts to content changes for three global settings by reading the setting's current integer and
 * forwarding it to a SettingManager, stamped with the elapsed-realtime time of the change. Wi-Fi
 * and Bluetooth changes both go to onConnectivitySettingChanged with a NetworkType. The GNSS
 * raw-measurement full-tracking setting goes to onForceMeasurementsModeChanged. The class does not
 * register itself for these URIs; it only handles the changes it is delivered.
 */
package location.flp;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sec.location.nsflp2.manager.SettingManager;
import flp.state.NetworkType;

@SuppressWarnings("unused")
public final class SettingsObserver extends ContentObserver {
    private static final String TAG = "SettingsObserver_FLP";
    public final Context context;
    public final ManagerCallback listener;

    public SettingsObserver(@NonNull Context context, Handler handler, @NonNull ManagerCallback serviceManager) {
        super(handler);
        android.support.v4.media.session.FlpLog.debug("constructor");
        this.context = context;
        // The callbacks cast this listener to SettingManager, so any other ManagerCallback throws
        // ClassCastException on the first change.
        listener = serviceManager;
    }

    @Override
    public void onChange(boolean selfChange, @Nullable Uri uri) {
        // A null URI gives no way to tell which setting changed, so the change is ignored.
        if (uri == null)
            return;

        // Taken from the elapsed-realtime clock, which keeps counting through sleep and does not
        // move when the wall clock is changed.
        final long now = SystemClock.elapsedRealtime();

        // Each branch matches the URI exactly against one setting's URI; a URI for any other
        // setting falls through and does nothing.
        if (uri.compareTo(Settings.Global.getUriFor("wifi_on")) == 0) {
            try {
                // Only a value of exactly 1 counts as on; 0 or any other number is passed to the
                // listener as false.
                int value = Settings.Global.getInt(context.getContentResolver(), "wifi_on");
                android.support.v4.media.session.FlpLog.info(TAG, "WIFI setting is changed to " + value);
                ((SettingManager) listener).onConnectivitySettingChanged(now, NetworkType.WIFI, value == 1);
            } catch (Settings.SettingNotFoundException e) {
                // If the setting is absent, the listener is not called and only an error is
                // logged.
                android.support.v4.media.session.FlpLog.error(TAG, "Failed to get wifi setting value, " + e);
            }
        } else if (uri.compareTo(Settings.Global.getUriFor("bluetooth_on")) == 0) {
            try {
                int value = Settings.Global.getInt(context.getContentResolver(), "bluetooth_on");
                android.support.v4.media.session.FlpLog.info(TAG, "Bluetooth setting is changed to " + value);
                ((SettingManager) listener).onConnectivitySettingChanged(now, NetworkType.BLUETOOTH, value == 1);
            } catch (Settings.SettingNotFoundException e) {
                android.support.v4.media.session.FlpLog.error(TAG, "Failed to get bluetooth setting value, " + e);
            }
        } else if (uri.compareTo(Settings.Global.getUriFor("enable_gnss_raw_meas_full_tracking")) == 0) {
            try {
                int value = Settings.Global.getInt(context.getContentResolver(), "enable_gnss_raw_meas_full_tracking");
                android.support.v4.media.session.FlpLog.info(TAG, "gnss_raw_meas_full_tracking is changed to " + value);
                ((SettingManager) listener).onForceMeasurementsModeChanged(now, value == 1);
            } catch (Settings.SettingNotFoundException e) {
                android.support.v4.media.session.FlpLog.error(TAG, "Failed to get gnss_raw_meas_full_tracking setting value, " + e);
            }
        }
    }
}
