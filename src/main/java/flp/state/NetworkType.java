/*
 * Pairs each network kind with its NetworkCapabilities transport constant, which DataStateListener
 * checks; callback is a mutable slot on the shared enum constant.
 */
package flp.state;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public enum NetworkType {
    MOBILE_DATA(NetworkCapabilities.TRANSPORT_CELLULAR),
    WIFI(NetworkCapabilities.TRANSPORT_WIFI),
    BLUETOOTH(NetworkCapabilities.TRANSPORT_BLUETOOTH);

    public final int transport;
    public ConnectivityManager.NetworkCallback callback;

    NetworkType(int transport) {
        this.transport = transport;
    }
}
