// Stand-in for the vendor location framework's AIDL interface android.location.INSLocationManager:
// the binder on which the framework reports to the monitor service (app.gnss.GnssLocationManager
// extends Stub). Only the members the service implements are declared.
package android.location;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.RemoteException;

import java.util.List;

public interface INSLocationManager extends IInterface {
    List<Integer> getGPSUsingApps() throws RemoteException;

    void onGnssEngineStatusUpdated(boolean enabled) throws RemoteException;

    void onGnssEventUpdated(String event) throws RemoteException;

    void onMessageUpdated(Message message) throws RemoteException;

    void onPassiveLocationReported(Location location) throws RemoteException;

    void onSatelliteStatusUpdated(GnssStatus status) throws RemoteException;

    void onStateUpdated(LocationConstants.STATE_TYPE stateType, Bundle bundle) throws RemoteException;

    void setCallback(INSLocationCallback callback) throws RemoteException;

    /** In-process binder: the framework stand-in calls the methods directly. */
    abstract class Stub extends Binder implements INSLocationManager {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
