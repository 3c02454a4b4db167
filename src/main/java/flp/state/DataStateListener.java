/*
 * Tracks whether a network using one NetworkType's transport is up, and reports each change to a
 * NetworkManager stamped with SystemClock.elapsedRealtime. onAvailable and onLost always report
 * and set the connected flag, while onCapabilitiesChanged reports only when its transport check
 * flips that flag. All three update the flag under the same lock, so the flag and the reports it
 * triggers stay in step across callback threads.
 */
package flp.state;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.support.v4.media.session.FlpLog;

import androidx.annotation.Nullable;

import com.sec.location.nsflp2.manager.NetworkManager;

public final class DataStateListener extends ConnectivityManager.NetworkCallback {
    public final NetworkType type;
    public final Object lock = new Object();
    @Nullable
    public final SessionListener listener;

    /**
     * Last known state for this transport; false until the first callback arrives.
     */
    public boolean connected = false;

    public DataStateListener(NetworkType type, @Nullable NetworkManager listener) {
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void onAvailable(Network network) {
        FlpLog.info("DataStateListener_FLP", "onAvailable, type=" + type);
        synchronized (lock) {
            connected = true;
            if (listener != null) {
                ((NetworkManager) listener).updateAvailableDataState(SystemClock.elapsedRealtime(), type, network);
            }
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capability) {
        FlpLog.debug("onCapabilitiesChanged, network=" + network + " / capability=" + capability);
        synchronized (lock) {
            // True when the changed network carries this listener's transport, for example
            // TRANSPORT_WIFI for WIFI.
            boolean changed = capability.hasTransport(type.transport);
            if (connected != changed) {
                FlpLog.warn("DataStateListener_FLP", "onCapabilitiesChanged, " + type + " is changed to " + changed);
                connected = changed;
                // The availability report from this path passes no Network object, unlike
                // onAvailable.
                if (changed) {
                    if (listener != null) {
                        ((NetworkManager) listener).updateAvailableDataState(SystemClock.elapsedRealtime(), type, null);
                    }
                } else {
                    if (listener != null) {
                        ((NetworkManager) listener).updateLostDataState(SystemClock.elapsedRealtime(), type);
                    }
                }
            }
        }
    }

    @Override
    public void onLost(Network network) {
        FlpLog.info("DataStateListener_FLP", "onLost, type=" + type);
        synchronized (lock) {
            // Cleared and reported even when it was already false.
            connected = false;
            if (listener != null) {
                ((NetworkManager) listener).updateLostDataState(SystemClock.elapsedRealtime(), type);
            }
        }
    }

    @Override
    public void onUnavailable() {
        // Only logged; the connected flag and the manager are left unchanged.
        FlpLog.debug("onUnavailable");
    }
}
