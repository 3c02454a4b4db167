/*
 * Keeps a time-ordered history of network service states and appends a new record whenever radio,
 * SIM or data-connection state changes. The radio fields set by updateServiceState and the SIM
 * flag set by updateSimState are held on the manager and folded into each record by
 * recordServiceState. Data-connection events instead take the latest record and flip one flag on
 * the object copyNow returns. Every update needs a latest record in the store, which
 * initBootComplete adds after initBindComplete has filled each RadioTechnology's sorted band
 * ranges from resources. A record is announced through onNetworkStatusChanged only when addRecord
 * accepts it, and records older than a day are pruned at each logging start.
 */
package com.sec.location.nsflp2.manager;

import com.sec.location.nsflp2.R;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.session.FlpLog;

import app.collections.BoundedDeque;
import app.control.EventDispatcher;
import app.brimevia.model.ReportableItem;
import app.brimevia.model.TimeFormat;
import flp.state.BandRange;
import flp.state.DatabaseLoader;
import flp.state.NetworkType;
import flp.state.RadioTechnology;
import flp.state.ServiceState;
import flp.state.SessionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class NetworkManager extends ManagerBase implements SessionListener {

    /**
     * Registration is checked first, then NR availability, and only then the technology code. For
     * example, registered=true, nrAvailable=false and code 13 give LTE, while registered=false
     * gives NOT_REGISTERED whatever the other two arguments are. Codes not listed, including 14,
     * 18 and 19, fall to UNKNOWN.
     */
    public static RadioTechnology resolveNetworkType(boolean registered, boolean nrAvailable, int radioTechCode) {
        if (!registered) {
            return RadioTechnology.NOT_REGISTERED;
        }
        if (nrAvailable) {
            return RadioTechnology.NR;
        }
        switch (radioTechCode) {
            case 1:
            case 2:
            case 16:
                return RadioTechnology.GSM;
            case 3:
            case 8:
            case 9:
            case 10:
            case 15:
                return RadioTechnology.WCDMA;
            case 4:
            case 5:
            case 6:
            case 7:
            case 12:
                return RadioTechnology.CDMA;
            case 13:
                return RadioTechnology.LTE;
            case 14:
            case 18:
            case 19:
            default:
                return RadioTechnology.UNKNOWN;
            case 17:
                return RadioTechnology.TDS_CDMA;
            case 20:
                return RadioTechnology.NR;
        }
    }

    /**
     * Taken once in the constructor and queried by initBootComplete and updateAvailableDataState,
     * while terminate fetches its own instance.
     */
    public final ConnectivityManager connectivityManager;
    /**
     * Holds the record history in store, and the SIM loaded flag that becomes each record's
     * connected field.
     */
    public final DatabaseLoader networkInfoStore;
    /**
     * These are the last radio fields passed to updateServiceState. They start at state 1, code 0
     * and false flags, so any record built before the first service update resolves to
     * NOT_REGISTERED.
     */
    public int connectionState;
    public int radioTechCode;
    public int channel;
    /**
     * Set at the end of initBootComplete even when its first record is rejected.
     */
    public boolean initialized;
    public boolean nrAvailable;
    public boolean registered;

    public NetworkManager(Context context, Looper looper) {
        super(context, looper);
        this.networkInfoStore = new DatabaseLoader();
        this.connectionState = 1;
        this.radioTechCode = 0;
        // initBootComplete passes this value to getValueFor as is, so Integer.MAX_VALUE is used
        // unless channel changes first.
        this.channel = Integer.MAX_VALUE;
        this.initialized = false;
        this.connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
    }

    @Override
    public final void checkExpiredData(long now) {
        // The store is read as a ConcurrentLinkedDeque, whose weakly consistent iterator lets the
        // loop below remove records while walking it.
        ConcurrentLinkedDeque records = (BoundedDeque) this.networkInfoStore.store;
        // 86400000 ms is one day, and when even the oldest record is inside that window there is
        // nothing to prune.
        long cutoff = now - 86400000;
        if (records.isEmpty() || ((ReportableItem) records.getFirst()).getTimestamp() >= cutoff) {
            return;
        }
        // Drops records older than a day, keeping the last one before the cutoff
        ServiceState previous = null;
        Iterator it = records.iterator();
        while (it.hasNext()) {
            ServiceState current = (ServiceState) it.next();
            if (previous != null) {
                if (current.timestamp >= cutoff) {
                    return;
                } else {
                    records.remove(previous);
                }
            }
            previous = current;
        }
    }

    public final String dumpRecords(long startTime, long endTime) {
        String dump = TimeFormat.formatHistory((BoundedDeque) this.networkInfoStore.store, startTime, endTime);
        // The ## prefix is added only to a non-empty dump, so an empty window returns an empty
        // string.
        return !dump.isEmpty() ? "##".concat(dump) : dump;
    }

    @Override
    public final void initBindComplete(long now) {
        // The band resource is picked by enum ordinal: 0 uses the NR array, 1 LTE, 3 WCDMA and 4
        // GSM. Any other ordinal is logged and skipped, which leaves that value's ranges
        // untouched.
        for (RadioTechnology radioTechnology : RadioTechnology.values()) {
            int ordinal = radioTechnology.ordinal();
            // string-array resources holding the band info of each network type
            int resId = R.array.band_info_nr;
            if (ordinal != 0) {
                if (ordinal != 1) {
                    if (ordinal == 3) {
                        resId = R.array.band_info_wcdma;
                    } else if (ordinal != 4) {
                        FlpLog.debug("No info for network type, " + radioTechnology);
                        continue;
                    } else {
                        resId = R.array.band_info_gsm;
                    }
                } else {
                    resId = R.array.band_info_lte;
                }
            }
            ArrayList arrayList = new ArrayList();
            for (String str : this.mAppContext.getResources().getStringArray(resId)) {
                if (str != null && !str.isEmpty()) {
                    // Each item must split on ; into exactly three integers. Items with another
                    // count are dropped silently, and items that fail to parse are logged and
                    // dropped, so one bad line does not stop the rest.
                    String[] split = str.split(";");
                    if (split.length == 3) {
                        try {
                            arrayList.add(new BandRange(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2])));
                        } catch (NumberFormatException e) {
                            FlpLog.error("NetworkManager_FLP", "Failed to parse the band info, " + e);
                        }
                    }
                }
            }
            // sort(null) orders the ranges by BandRange's natural ordering before they replace the
            // value's previous list.
            arrayList.sort(null);
            radioTechnology.ranges = arrayList;
        }
    }

    @Override
    public final void initBootComplete(long now) {
        Arrays.stream(NetworkType.values()).forEach(new EventDispatcher(9, this));
        FlpLog.debug("Called updateForceNetworkInfo");
        boolean bluetoothOn = false;
        boolean wifiOn = false;
        // If reading wifi_on throws, both flags stay false; if only bluetooth_on throws, the wifi
        // value already read is kept.
        try {
            wifiOn = Settings.Global.getInt(this.mAppContext.getContentResolver(), "wifi_on") == 1;
            bluetoothOn = Settings.Global.getInt(this.mAppContext.getContentResolver(), "bluetooth_on") == 1;
            FlpLog.debug("createNetworkStatus, setting wifi=" + wifiOn + " / bt=" + bluetoothOn);
        } catch (Settings.SettingNotFoundException e) {
            FlpLog.error("NetworkManager_FLP", "Failed to get wifi/bluetooth setting, " + e);
        }
        Network activeNetwork = this.connectivityManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = this.connectivityManager.getNetworkCapabilities(activeNetwork);
        // Without capabilities for the active network, roaming and both transport flags are false.
        // Otherwise roaming is the absence of capability 18, and it is split into a Wi-Fi and a
        // cellular variant by the transport that carries it.
        boolean roaming = networkCapabilities != null ? networkCapabilities.hasCapability(18) ^ true : false;
        boolean wifiTransport = networkCapabilities != null ? networkCapabilities.hasTransport(1) : false;
        boolean cellularTransport = networkCapabilities != null ? networkCapabilities.hasTransport(0) : false;
        boolean wifiRoaming = wifiTransport && roaming;
        boolean cellularRoaming = cellularTransport && roaming;
        ServiceState serviceState = new ServiceState();
        serviceState.timestamp = SystemClock.elapsedRealtime();
        serviceState.connected = true;
        serviceState.cachedHash = 0;
        serviceState.wifi = wifiOn;
        serviceState.bluetooth = bluetoothOn;
        serviceState.wifiConnected = wifiTransport;
        serviceState.dataEnabled = wifiRoaming;
        serviceState.mobileData = cellularTransport;
        serviceState.roaming = cellularRoaming;
        serviceState.service = 1;
        serviceState.network = RadioTechnology.UNKNOWN;
        serviceState.band = 0;
        serviceState.channel = 0;
        // These assignments replace the defaults set just above with the SIM flag and the radio
        // fields held on the manager, the same steps recordServiceState applies to later records.
        serviceState.connected = this.networkInfoStore.loaded;
        serviceState.service = this.connectionState;
        RadioTechnology network = resolveNetworkType(this.registered, this.nrAvailable, this.radioTechCode);
        serviceState.network = network;
        serviceState.band = network.getValueFor(this.channel);
        serviceState.channel = this.channel;
        // Only an accepted record is announced, while initialized is set either way.
        if (this.networkInfoStore.addRecord(serviceState)) {
            FlpLog.info("NetworkManager_FLP", "updateForceNetwork, success to set network, " + serviceState);
            onNetworkStatusChanged(now, serviceState);
        } else {
            FlpLog.warn("NetworkManager_FLP", "updateForceNetwork, failed to set network");
        }
        this.initialized = true;
    }

    @Override
    public final void onLoggingStarted(long now, boolean flag) {
        // Pruning runs at each logging start, with this now as the base of the one-day cutoff.
        checkExpiredData(now);
    }

    @Override
    public final void terminate(long now) {
        // A fresh ConnectivityManager is fetched here; if there is none, no callback is
        // unregistered and each one stays on its NetworkType.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.mAppContext.getSystemService("connectivity");
        if (connectivityManager == null) {
            FlpLog.warn("NetworkManager_FLP", "Failed to unregister data state listener");
            return;
        }
        for (NetworkType networkType : NetworkType.values()) {
            ConnectivityManager.NetworkCallback networkCallback = networkType.callback;
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                // Clearing the field keeps a second terminate from unregistering the same callback
                // again.
                networkType.callback = null;
            }
        }
    }

    public final void updateAvailableDataState(long now, NetworkType networkType, Network network) {
        FlpLog.info("NetworkManager_FLP", "updateAvailableDataState, type=" + networkType + " / network=" + network);
        DatabaseLoader databaseLoader = this.networkInfoStore;
        // The change is applied to the object copyNow returns. With no latest record, or a null
        // from copyNow, the event is logged and dropped.
        ServiceState serviceState = databaseLoader.getLatest();
        if (serviceState == null) {
            FlpLog.error("NetworkManager_FLP", "Must be use the previous network info !!!!!");
            return;
        }
        ServiceState copyNow = serviceState.copyNow();
        if (copyNow == null) {
            FlpLog.warn("NetworkManager_FLP", "Failed to updateAvailableDataState due to clone failed");
            return;
        }
        // Ordinal 0 marks mobile data and takes roaming from the given network, or from the active
        // one when none is given; a null capabilities result keeps the earlier roaming value.
        // Ordinals 1 and 2 set the Wi-Fi and Bluetooth connected flags, and any other ordinal
        // changes nothing but still offers the record.
        int ordinal = networkType.ordinal();
        if (ordinal == 0) {
            copyNow.mobileData = true;
            ConnectivityManager connectivityManager = this.connectivityManager;
            if (network == null) {
                network = connectivityManager.getActiveNetwork();
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                copyNow.roaming = !networkCapabilities.hasCapability(18);
            }
        } else if (ordinal == 1) {
            copyNow.wifiConnected = true;
        } else if (ordinal == 2) {
            copyNow.bluetoothConnected = true;
        }
        // The listener hears of the change only when addRecord accepts the record.
        if (databaseLoader.addRecord(copyNow)) {
            FlpLog.info("NetworkManager_FLP", "Success to add new network info by availableDataState, " + copyNow);
            onNetworkStatusChanged(now, copyNow);
        }
    }

    /**
     * SERVICE_STATE_CHANGED: keeps the reported service state, registration, NR availability,
     * radio technology code and channel, then records a new state from them.
     */
    public final void updateServiceState(long now, int state, boolean registered, boolean nrAvailable, int radioTechCode, int channel) {
        // All five values are kept even when no record can be built yet, so the next record built
        // from manager state picks them up.
        this.connectionState = state;
        this.registered = registered;
        this.nrAvailable = nrAvailable;
        this.radioTechCode = radioTechCode;
        this.channel = channel;
        recordServiceState(now);
    }

    /**
     * SIM_STATE_CHANGED: a loaded SIM is what the records show as connected.
     */
    public final void updateSimState(long now, boolean loaded) {
        // Like the radio fields, the flag is kept even when recording fails, and the next record
        // built uses it.
        this.networkInfoStore.loaded = loaded;
        recordServiceState(now);
    }

    /**
     * Builds the radio fields the same way initBootComplete does, on a copy of the latest record;
     * without one (before boot complete) nothing is recorded.
     */
    public final void recordServiceState(long now) {
        ServiceState serviceState = this.networkInfoStore.getLatest();
        ServiceState copyNow = serviceState == null ? null : serviceState.copyNow();
        if (copyNow == null) {
            return;
        }
        // connected, service, network, band and channel are rebuilt from manager state, while the
        // data-connection flags carried in the copy are kept.
        copyNow.connected = this.networkInfoStore.loaded;
        copyNow.service = this.connectionState;
        RadioTechnology network = resolveNetworkType(this.registered, this.nrAvailable, this.radioTechCode);
        copyNow.network = network;
        copyNow.band = network.getValueFor(this.channel);
        copyNow.channel = this.channel;
        if (this.networkInfoStore.addRecord(copyNow)) {
            FlpLog.info("NetworkManager_FLP", "Success to add new network info by serviceState, " + copyNow);
            onNetworkStatusChanged(now, copyNow);
        }
    }

    public final void updateLostDataState(long now, NetworkType networkType) {
        FlpLog.info("NetworkManager_FLP", "updateLostDataState, type=" + networkType);
        DatabaseLoader databaseLoader = this.networkInfoStore;
        ServiceState serviceState = databaseLoader.getLatest();
        if (serviceState == null) {
            FlpLog.error("NetworkManager_FLP", "Must use the previous network info !!!!!");
            return;
        }
        ServiceState copyNow = serviceState.copyNow();
        if (copyNow == null) {
            FlpLog.warn("NetworkManager_FLP", "Failed to updateLostDataState due to clone failed");
            return;
        }
        int ordinal = networkType.ordinal();
        // Losing ordinal 0 clears roaming together with mobileData, matching
        // updateAvailableDataState, which sets roaming only for that ordinal. Ordinals 1 and 2
        // clear the Wi-Fi and Bluetooth flags, and other ordinals leave the copy unchanged.
        if (ordinal == 0) {
            copyNow.mobileData = false;
            copyNow.roaming = false;
        } else if (ordinal == 1) {
            copyNow.wifiConnected = false;
        } else if (ordinal == 2) {
            copyNow.bluetoothConnected = false;
        }
        if (databaseLoader.addRecord(copyNow)) {
            FlpLog.info("NetworkManager_FLP", "Success to add new network info by lostDataState, " + copyNow);
            onNetworkStatusChanged(now, copyNow);
        }
    }
}
