// Stand-in for the vendor location framework's AIDL interface android.location.INSLocationCallback:
// the callback the framework hands the monitor service through INSLocationManager.setCallback.
// Interface only, with the methods the service calls; the framework stand-in implements it.
package android.location;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;

/**
 * A plain interface in this stub, unlike an AIDL-generated one, which extends
 * android.os.IInterface and carries nested Stub and Proxy classes, so implementations here need no
 * binder.
 */
public interface INSLocationCallback {
    Bundle getActiveRequests(String provider) throws RemoteException;

    int getCrashCount() throws RemoteException;

    long getCrashTime() throws RemoteException;

    Bundle getUidState(int uid, int pid) throws RemoteException;

    boolean isLocationEnabled(int userId) throws RemoteException;

    boolean isProviderEnabled(String provider, int userId) throws RemoteException;

    void noteGpsOp(int op, int uid) throws RemoteException;

    void notifyCrash(long time) throws RemoteException;

    void registerDeviceActivityDetector(int changeId, int min, boolean temporary) throws RemoteException;

    void requestToUpdateDeviceActivityDetector() throws RemoteException;

    void sendLogToHqm(String feature, String devLogData, String logData) throws RemoteException;

    boolean setFeatureDeviceActivity(boolean enable) throws RemoteException;

    void setMotionPowerSaveMode(boolean enable) throws RemoteException;

    void unregisterDeviceActivityDetector() throws RemoteException;

    void updateBackgroundThrottlingAllowlist(List<String> packages) throws RemoteException;

    void writeUtLog(int type, String path, String content) throws RemoteException;
}
