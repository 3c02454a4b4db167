/*
 * A snapshot of radio, data, Wi-Fi and Bluetooth status that DatabaseLoader records as a
 * ReportableItem. differsFrom, hashCode and describeDifference use the same twelve status fields
 * and ignore timestamp. getKey packs those fields into a compact string, and describeDifference
 * lists only the fields that changed. copyNow produces the timestamped copy that gets recorded.
 */
package flp.state;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.brimevia.model.ReportableItem;
import app.brimevia.model.TimeFormat;

public final class ServiceState implements Cloneable, ReportableItem {
    public boolean connected;
    public int service;
    public RadioTechnology network;
    public boolean mobileData;
    public boolean roaming;
    public boolean wifi;
    public boolean wifiConnected;
    public int band;
    public int channel;
    public boolean dataEnabled;
    public boolean bluetooth;
    public boolean bluetoothConnected;

    /**
     * Milliseconds from elapsedRealtime, set by copyNow; left out of comparison, key and hash.
     */
    public long timestamp;

    /**
     * Zero means the hash has not been computed yet.
     */
    public int cachedHash;

    public static String encodeField(int code, int value) {
        // Each field becomes its code followed by its value and a comma; describeDifference trims
        // the final comma.
        return TimeFormat.format(code) + TimeFormat.format(value) + ",";
    }

    @Override
    public boolean differsFrom(ReportableItem other) {
        // A null previous item always counts as different, while an item of another type never
        // does.
        if (other == null) return true;
        if (!(other instanceof ServiceState)) return false;
        boolean matched = connected == ((ServiceState) other).connected
                && service == ((ServiceState) other).service
                && network == ((ServiceState) other).network
                && band == ((ServiceState) other).band
                && channel == ((ServiceState) other).channel
                && wifi == ((ServiceState) other).wifi
                && wifiConnected == ((ServiceState) other).wifiConnected
                && dataEnabled == ((ServiceState) other).dataEnabled
                && bluetooth == ((ServiceState) other).bluetooth
                && bluetoothConnected == ((ServiceState) other).bluetoothConnected
                && mobileData == ((ServiceState) other).mobileData
                && roaming == ((ServiceState) other).roaming;

        return !matched;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getKey() {
        // Bit 0 is connected, service is shifted left by 1, the network ordinal by 4, and bits 8
        // to 14 hold mobileData, roaming, wifi, wifiConnected, dataEnabled, bluetooth and
        // bluetoothConnected; the parts stay separate only while service is below 8. For example,
        // connected, service 2, LTE (ordinal 1) and wifi give 1 | 4 | 16 | 1024 = 1045.
        int base = (connected ? 1 : 0) | ((service << 1)) | ((network.ordinal() << 4)) | (mobileData ? 1 << 8 : 0) | (roaming ? 1 << 9 : 0)
                | (wifi ? 1 << 10 : 0) | (wifiConnected ? 1 << 11 : 0) | (dataEnabled ? 1 << 12 : 0) | (bluetooth ? 1 << 13 : 0) | (bluetoothConnected ? 1 << 14 : 0);
        // Band and channel follow the packed flags as separate comma-separated parts.
        return TimeFormat.format(base) + "," + TimeFormat.format(band) + "," + TimeFormat.format(channel);
    }

    @Override
    public String describeDifference(ReportableItem to) {
        // An item of another type yields an empty string.
        if (!(to instanceof ServiceState)) return "";
        ServiceState toItem = (ServiceState) to;
        // Fields are checked in code order 0 to 11, and each changed field is written with this
        // object's value, not the other object's.
        StringBuilder sb = new StringBuilder();
        {
            int code = connected ? 1 : 0;
            if (code != (toItem.connected ? 1 : 0)) {
                sb.append(encodeField(0, code));
            }
        }
        {
            int code = service;
            if (code != toItem.service) {
                sb.append(encodeField(1, code));
            }
        }

        {
            if (network != toItem.network) {
                sb.append(encodeField(2, network.ordinal()));
            }
        }

        {
            int code = band;
            if (code != toItem.band) {
                sb.append(encodeField(3, code));
            }
        }

        {
            int code = channel;
            if (code != toItem.channel) {
                sb.append(encodeField(4, code));
            }
        }

        {
            int code = mobileData ? 1 : 0;
            if (code != (toItem.mobileData ? 1 : 0)) {
                sb.append(encodeField(5, code));
            }
        }

        {
            int code = roaming ? 1 : 0;
            if (code != (toItem.roaming ? 1 : 0)) {
                sb.append(encodeField(6, code));
            }
        }

        {
            int code = wifi ? 1 : 0;
            if (code != (toItem.wifi ? 1 : 0)) {
                sb.append(encodeField(7, code));
            }
        }

        {
            int code = wifiConnected ? 1 : 0;
            if (code != (toItem.wifiConnected ? 1 : 0)) {
                sb.append(encodeField(8, code));
            }
        }

        {
            // Same test as the other flags with the comparison written the other way round; the
            // value written is still this object's.
            int code = toItem.dataEnabled ? 1 : 0;
            int original = dataEnabled ? 1 : 0;
            if (original != code) {
                sb.append(encodeField(9, original));
            }
        }

        {
            int code = bluetooth ? 1 : 0;
            if (code != (toItem.bluetooth ? 1 : 0)) {
                sb.append(encodeField(10, code));
            }
        }

        {
            int code = bluetoothConnected ? 1 : 0;
            if (code != (toItem.bluetoothConnected ? 1 : 0)) {
                sb.append(encodeField(11, code));
            }
        }

        // An empty result means no compared field changed.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1); // delete last ","
        }
        return sb.toString();
    }

    public ServiceState copyNow() {
        try {
            // clone copies every field, including cachedHash; only the timestamp is then replaced.
            ServiceState serviceState = (ServiceState) clone();
            serviceState.timestamp = SystemClock.elapsedRealtime();
            return serviceState;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Reached only if cloning throws, which cannot happen here because the class implements
        // Cloneable.
        return null;
    }


    /**
     * Mobile data takes priority over Wi-Fi: when connected, mobileData gives 1 if roaming and 2
     * otherwise, wifiConnected alone gives 3, and anything else, including not connected, gives 0.
     */
    public int getConnectionType() {
        if (connected) {
            if (mobileData) {
                if (roaming) {
                    return 1;
                }
                return 2;
            } else if (wifiConnected) {
                return 3;
            }
        }
        return 0;
    }

    @Override
    public int hashCode() {
        int result = cachedHash;
        // Computed once from the twelve compared fields and then cached; timestamp is left out.
        if (result == 0) {
            result = 31 * result + Boolean.hashCode(connected);
            result = 31 * result + Integer.hashCode(service);
            result = 31 * result + Boolean.hashCode(wifiConnected);
            result = 31 * result + Boolean.hashCode(dataEnabled);
            result = 31 * result + Boolean.hashCode(mobileData);
            result = 31 * result + Boolean.hashCode(bluetoothConnected);
            result = 31 * result + Boolean.hashCode(roaming);
            result = 31 * result + Integer.hashCode(network.ordinal());
            result = 31 * result + Integer.hashCode(band);
            result = 31 * result + Integer.hashCode(channel);
            result = 31 * result + Boolean.hashCode(wifi);
            result = 31 * result + Boolean.hashCode(bluetooth);
            cachedHash = result;
        }
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Service=").append(service).append(" / ");
        sb.append("Network=");
        // Band and channel are shown only for registered, known technologies; connected and
        // dataEnabled are not printed.
        if (network == RadioTechnology.NOT_REGISTERED) {
            sb.append("NOT_REGISTERED");
        } else if (network == RadioTechnology.UNKNOWN) {
            sb.append(network).append("(unknown)");
        } else {
            sb.append(network).append("(band=").append(band).append(", ch=").append(channel).append(")");
        }
        sb.append(" / ");
        sb.append("MobileData=").append(mobileData).append(", ");
        sb.append("roaming=").append(roaming).append(" / ");
        sb.append("WIFI=").append(wifi).append(", ");
        sb.append("conn=").append(wifiConnected).append(" / ");
        sb.append("BT=").append(bluetooth).append(", ");
        sb.append("conn=").append(bluetoothConnected);
        return sb.toString();
    }
}
