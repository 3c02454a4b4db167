/*
 * Takes fused-location calls that arrive as Android Message objects carrying a marshalled parcel,
 * unpacks the request data, and turns each one into an add or a remove of a request record in the
 * shared request store. manageMsgForGoogle reads the caller's uid, pid and state from the bundle
 * and hands the parcel to newGmsRequestOrRemove. That method resolves a Receiver keyed by binder
 * or PendingIntent, then calls requestLocationUpdates or removeLocationUpdates. Each Receiver's
 * hex identity hash is its listener id, held in mReceiversById and in the per-uid sets of
 * mListenersByUid; edits to those sets and to requests happen under the lock of the shared
 * LocationRequestData. A uid that reaches the listener cap is blocklisted and its receivers torn
 * down until packageRemoved clears it, and onGmsLocationChanged counts down update quotas on each
 * new location, removing requests that reach zero.
 */
package com.google.android.gms.location.internal;

import app.control.LocationRequestData;
import app.control.RequestDataHolder;
import app.filter.MappingFunction;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelableParcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.session.FlpLog;

import com.android.server.location.nsflp.ILocationRequestInfo;
import com.android.server.location.nsflp.LocationRequestInfo;
import com.google.android.gms.internal.zzchl;
import com.google.android.gms.internal.zzchn;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.zzu;
import com.google.android.gms.location.zzx;
import com.sec.location.nsflp2.manager.ManagerBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class GmsLocationManagerService extends ManagerBase {
    private static final String TAG = "GmsLocationManagerService_FLP";

    /**
     * Per-uid cap checked in requestLocationUpdates: a set size below 30 is accepted, and the add
     * that brings a uid's set to 30 blocklists that uid.
     */
    private static final int MAX_ALLOWED_LISTNER_SIZE = 30;
    /**
     * Once mParseExceptionCount reaches 5, newGmsRequestOrRemove skips parsing altogether and only
     * recycles the parcel.
     */
    private static final int MAX_EXCEPTION_COUNT = 5;
    private static final String GMS_FUSED_LOCATION_INTERFACE = "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    /**
     * Slack subtracted from a request's interval in onGmsLocationChanged, so a location arriving a
     * little early still counts as due.
     */
    private static final int MAX_PROVIDER_SCHEDULING_JITTER_MS = 100;
    private static final String MSG_PID = "pid";
    private static final String MSG_UID = "uid";

    private static final String MSG_INTERFACE = "interfaceName";    
    private static final String MSG_PARCELABLE_PARCEL = "pp";
    

    /**
     * Counts failures inside newGmsRequestOrRemove and reflective field-access failures in
     * getReceiver; nothing in this class resets it.
     */
    private int mParseExceptionCount = 0;
    /**
     * Receivers keyed by IBinder for listeners or by PendingIntent otherwise, so repeat calls with
     * the same binder or intent reuse one Receiver and thus one listener id.
     */
    private final Map<Object, Receiver> mReceivers = new ConcurrentHashMap<>();
    /**
     * The same Receivers keyed by the hex identity hash that serves as listener id in request
     * records.
     */
    private final Map<String, Receiver> mReceiversById = new ConcurrentHashMap<>();
    /**
     * Listener ids per uid, used for the cap and for tearing down all of a uid's receivers at
     * once.
     */
    private final Map<Integer, HashSet<String>> mListenersByUid = new ConcurrentHashMap<>();
    /**
     * Uids whose messages manageMsgForGoogle drops; entries are added on hitting the cap and
     * removed by packageRemoved.
     */
    private final HashSet<Integer> mBlocklistUids = new HashSet<>();
    
    /**
     * Shared store whose lock guards every request add and remove made here.
     */
    private final LocationRequestData mLocationRequestData = RequestDataHolder.instance;
    
    /**
     * Wraps one client endpoint; equality and hash follow mKey, so two Receivers for the same
     * binder or intent compare equal.
     */
    public final class Receiver implements IBinder.DeathRecipient, PendingIntent.OnFinished {
        final IBinder mListener;
        final Object mKey;
        final String mPackageName;
        
        public Receiver(IBinder iBinder, PendingIntent pendingIntent, String packageName) {
            mListener = iBinder;
            
            // A binder, when present, wins as key over the intent.
            if (iBinder != null) {
                mKey = iBinder;
            } else{
                mKey = pendingIntent;
            }
            mPackageName = packageName;
        }
        
        @Override // android.app.PendingIntent.OnFinished
        public void onSendFinished(PendingIntent pendingIntent, Intent intent, int code, String resultData, Bundle resultExtras) {
            FlpLog.info(TAG, "[FusedLocationApi] onSendFinished");
        }

        @Override // IBinder.DeathRecipient
        public void binderDied() {
            // Recomputes the same hex identity-hash id that getReceiverLocked stored, so it
            // matches both the map key and the request's listener id.
            String deadListenerId = Integer.toHexString((System.identityHashCode(this)));
            // Absence means the receiver was already removed, so a later call, whether from the
            // binder or from requestLocationUpdates, does nothing.
            if (!GmsLocationManagerService.getReceivers(GmsLocationManagerService.this).containsKey(mKey)) {
                FlpLog.error(TAG, "Binder died, but mReceiver does not have the receiver, so return");
                return;
            }
            FlpLog.debug("DeadReceiver is contained in the Receiver, so try to remove");
            if (GmsLocationManagerService.getReceivers(GmsLocationManagerService.this).remove(mKey) != null) {
                GmsLocationManagerService.getReceiversById(GmsLocationManagerService.this).remove(deadListenerId);
                if (isListener()) {
                    // Unlinking stops further death notices for a binder that is no longer
                    // tracked.
                    getListener().unlinkToDeath(this, 0);
                    FlpLog.debug("Complete to remove key");
                }
            } 
            // The request and its listener id are dropped under the shared request-data lock, as
            // every other add or remove of a request is.
            synchronized (GmsLocationManagerService.getLocationRequestData(GmsLocationManagerService.this).lock) {
                // The Receiver does not store its uid, so its id is removed from every uid's set.
                for (HashSet<String> listenerSet : mListenersByUid.values()) {
                    listenerSet.remove(deadListenerId);
                }
                GmsLocationManagerService.this.onRemoveUpdateLocked(
                    SystemClock.elapsedRealtime(), mPackageName, deadListenerId, 2, 998, false);
            }
        }

        @Override // Object
        public boolean equals(Object obj) {
            return (!(obj instanceof Receiver)) ? false : mKey.equals(((Receiver)obj).mKey);
        }

        /**
         * Throws for PendingIntent receivers; callers here check isListener first.
         */
        public IBinder getListener() {
            if (mListener != null) {
                return mListener; 
            }
            throw new IllegalStateException("Request for non-existent listener");
        }
        
        @Override // Object
        public int hashCode() {
            return mKey.hashCode();
        }

        public boolean isListener() {
            return mListener != null;
        }

        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("Receiver[");
            s.append(Integer.toHexString(System.identityHashCode(this)));
            if (mListener != null) {
                s.append(" listener");
            } else {
                s.append(" intent");
            }
            s.append("]");
            return s.toString();
        }
    }
    
    /**
     * Returns the cached Receiver for the binder, or creates one and registers it for death notice
     * before storing it; if linkToDeath fails nothing is stored and null is returned, which
     * newGmsRequestOrRemove treats as an unusable request.
     */
    private Receiver getReceiverLocked(IBinder listener, final String packageName) {
        Receiver r = mReceivers.get(listener);
        if (r == null) {
            r = new Receiver(listener, null, packageName);
            try {
                r.getListener().linkToDeath(r, 0);
            } catch (RemoteException | NoSuchMethodError e) {
                FlpLog.error(TAG, "linkToDeath failed: " + e);
                return null;
            }
            mReceivers.put(listener, r);
            String receiverId = Integer.toHexString(System.identityHashCode(r));         
            mReceiversById.put(receiverId, r);
        }
        
        return r;
    }
    
    /**
     * PendingIntent receivers get no death link, so they leave the maps only through
     * removeLocationUpdates.
     */
    private Receiver getReceiverLocked(PendingIntent intent, final String packageName) {
        Receiver r = mReceivers.get(intent);
        if (r == null) {
            r = new Receiver(null, intent, packageName);
            mReceivers.put(intent, r);
            String receiverId = Integer.toHexString(System.identityHashCode(r));
            mReceiversById.put(receiverId, r);
        }
        
        return r;
    }
    
    public GmsLocationManagerService(Context context, Looper looper) {
        super(context, looper);
    }

    public static HashSet createListenerSet(Integer uid) {
        return newListenerSet(uid);
    }

    /**
     * These static accessors let the inner Receiver reach the outer maps and lock from binderDied.
     */
    public static LocationRequestData getLocationRequestData(GmsLocationManagerService locationManagerService) {
        return locationManagerService.mLocationRequestData;
    }

    public static Map getReceivers(GmsLocationManagerService locationManagerService) {
        return locationManagerService.mReceivers;
    }

    public static Map getReceiversById(GmsLocationManagerService locationManagerService) {
        return locationManagerService.mReceiversById;
    }

    /**
     * Reads private field zziur (a zzchl) from the parsed data, then its field zzium. Returns null
     * if zziur is null or either field cannot be read, and the caller treats a null result as a
     * removal.
     */
    private LocationRequest getLocationRequest(zzchn requestData) {
        FlpLog.debug("getLocationRequest called");
        try {
            Field locationRequestUpdateInternalField = requestData.getClass().getDeclaredField("zziur");
            locationRequestUpdateInternalField.setAccessible(true);
            zzchl locationRequestUpdateInternal = (zzchl) locationRequestUpdateInternalField.get(requestData);
            if (locationRequestUpdateInternal == null) {
                return null;
            }
            Field locationRequestField = zzchl.class.getDeclaredField("zzium");
            locationRequestField.setAccessible(true);
            LocationRequest locationRequest = (LocationRequest) locationRequestField.get(locationRequestUpdateInternal);
            return locationRequest;
        } catch (NoSuchFieldException e) {
            FlpLog.error(TAG, "NoSuchFieldException !!!!, " + e);
        } catch (IllegalAccessException e) {
            FlpLog.error(TAG, "IllegalAccessException !!!!, " + e);
        }

        return null;
    }

    /**
     * Picks the endpoint in a fixed order: the PendingIntent in zzekd first, then the binder of
     * zzius, then that of zziut. Returns null if all three are null or reflection fails, and the
     * latter also bumps mParseExceptionCount.
     */
    private Receiver getReceiver(zzchn requestData, final String packageName) {
        FlpLog.debug("getPendingIntent called");
        try {
            Field pendingIntentField = requestData.getClass().getDeclaredField("zzekd");
            pendingIntentField.setAccessible(true);
            Field listenerField = zzchn.class.getDeclaredField("zzius");
            listenerField.setAccessible(true);
            Field callbackField = zzchn.class.getDeclaredField("zziut");
            callbackField.setAccessible(true);

            PendingIntent pendingIntent = (PendingIntent)pendingIntentField.get(requestData);
            IInterface iLocationListener = (zzx)listenerField.get(requestData);
            IInterface iLocationCallback = (zzu)callbackField.get(requestData);

            if (pendingIntent != null) {
                return getReceiverLocked(pendingIntent, packageName);
            } else if (iLocationListener != null) {
                return getReceiverLocked(iLocationListener.asBinder(), packageName);
            } else if (iLocationCallback != null) {
                return getReceiverLocked(iLocationCallback.asBinder(), packageName);
            }
            
            FlpLog.error(TAG, "No listener/callback or PendingIntent !!!!");
            return null;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            mParseExceptionCount++;
            FlpLog.error(TAG, "Failed to access to the field in LocationRequestUpdateData");
            return null;
        }
    }

    private static HashSet newListenerSet(Integer uid) {
        return new HashSet();
    }

    private void newGmsRequestOrRemove(long elapsedRealTime, ParcelableParcel pp, String packageName, int uid, int pid, int procState, boolean hasLocationCapability, int permissionLevel) {
        FlpLog.debug("newGmsRequest is called");
                
        Parcel parcel = pp.getParcel();
        // Past the failure cap, parsing is skipped and the parcel is only recycled below.
        if (mParseExceptionCount < MAX_EXCEPTION_COUNT) {
            try {
                // enforceInterface throws if the parcel's interface token differs, which lands in
                // the catch and counts as a parse failure.
                parcel.enforceInterface(GMS_FUSED_LOCATION_INTERFACE);
                // A zero int marks an absent parcelable argument, so nothing is created from the
                // parcel.
                if (parcel.readInt() != 0) {
                    zzchn requestData = (zzchn) zzchn.CREATOR.createFromParcel(parcel);
                    LocationRequest request = getLocationRequest(requestData);
                    Receiver receiver = getReceiver(requestData, packageName);
                    if (receiver == null) {
                        FlpLog.warn(TAG, "Unexpected locationRequestData so return");
                        parcel.recycle();
                        return;
                    }
                    /* clear expired requests */
                    onRemoveExpiredGmsRequests(elapsedRealTime);
                    
                    // Expired requests have been cleared just above; a present request adds or
                    // updates the receiver's request, and a null one removes it.
                    if (request != null) {
                        FlpLog.debug("Location Request through GMS API, " + request);
                        requestLocationUpdates(elapsedRealTime, request, receiver, packageName, uid, pid, procState, hasLocationCapability, permissionLevel);
                    } else {
                        FlpLog.debug("Location Remove through GMS API");    
                        removeLocationUpdates(elapsedRealTime, uid, receiver, packageName, procState, hasLocationCapability);
                    }
                } else {
                    FlpLog.error(TAG, "LocationRequestUpdateData, readInt == 0");
                }
            } catch (Exception e) {
                // Any failure, including one thrown by enforceInterface or createFromParcel,
                // counts toward MAX_EXCEPTION_COUNT.
                mParseExceptionCount++;
                FlpLog.warn(TAG, "newGmsRequestOrRemove Parse Exception: " + e + " / Exception Count: " + mParseExceptionCount);
            }
        }
        // Reached on every path except the early return for a null receiver, which recycles the
        // parcel itself.
        parcel.recycle();
    }

    /**
     * Drops a receiver from both maps and unlinks its binder only if it is still registered; the
     * per-uid set cleanup and request removal run either way, so a repeated call still reaches
     * onRemoveUpdateLocked.
     */
    private void removeLocationUpdates(long elapsedRealTime, int uid, Receiver listenerData, String packageName, int procState, boolean hasLocationCapability) {
        if (listenerData == null) {
            FlpLog.error(TAG, "Already deadObject, so return");
            return;
        }
        
        /* manage the Receiver list  */
        if (mReceivers.remove(listenerData.mKey) != null) {
            // Same id formula as in getReceiverLocked, so the lookup hits the stored entry.
            String receiverId = Integer.toHexString(System.identityHashCode(listenerData));
            mReceiversById.remove(receiverId);
            if (listenerData.isListener()) {
                listenerData.getListener().unlinkToDeath(listenerData, 0);
            }
        }
        
        /* call onRemoveUpdateLocked */
        String listenerId = Integer.toHexString(System.identityHashCode(listenerData));
        // The per-uid set edit and the request removal share this lock with requestLocationUpdates
        // and binderDied.
        synchronized (mLocationRequestData.lock) {
            HashSet<String> listenerSet = mListenersByUid.get(Integer.valueOf(uid));
            if (listenerSet != null) {
                listenerSet.remove(listenerId);
            }

            onRemoveUpdateLocked(elapsedRealTime, packageName, listenerId, 2, procState, hasLocationCapability);
        }
    }

    /**
     * Builds a request record from the LocationRequest, then registers it unless the uid hits the
     * listener cap, in which case every receiver of that uid is torn down instead.
     */
    private void requestLocationUpdates(long elapsedRealTime, LocationRequest request, Receiver listenerData, String packageName, int uid, int pid, int procState, boolean hasLocationCapability, int permissionLevel) {
        // A binder marks a listener; PendingIntent receivers report false.
        boolean isListener = (listenerData.mListener != null);
        String receiverId = Integer.toHexString(System.identityHashCode(listenerData));
        int quality = request.getPriority(); 
        long interval = request.getInterval();
        // Clamps to int range: a maxWaitTime of Long.MAX_VALUE becomes 2147483647.
        long maxWaitTime = Math.min((long) Integer.MAX_VALUE, request.getMaxWaitTime());
        long expirationTime = request.getExpirationTime();
        float smallestDisplacement = request.getSmallestDisplacement();
        int numUpdates = request.getNumUpdates();
        
        // The listener id is the receiver's hex identity hash, which lets binderDied and
        // onGmsLocationChanged match records back to Receivers; the setAllowed(true) here is
        // replaced right after by the access check result.
        ILocationRequestInfo updatedRequest = new LocationRequestInfo.Builder()
        .setPackageName(packageName)
        .setVersionName(onGetPackageVersionName(packageName))
        .setListenerId(receiverId) 
        .setProvider("GMS_FUSED") 
        .setInterval(interval) 
        .setMaxWaitTime(maxWaitTime) 
        .setRequestTime(elapsedRealTime) 
        .setQuality(quality)
        .setForeground(onIsForegroundFromCache(uid)) 
        .setUid(uid)
        .setPid(pid)
        .setRequester(2)
        .setNumUpdates(numUpdates)
        .setListenerType(isListener)
        .setAllowed(true)
        .setPermission(permissionLevel)
        .setExpirationTime(expirationTime)
        .setSmallestDisplacement(smallestDisplacement)
        .setProcState(procState)
        .setHasLocationCapability(hasLocationCapability)
        .build();
        
        /* check Location Access Permission */
        updatedRequest.setAllowed(onCheckLocationAccess(updatedRequest));

        synchronized (mLocationRequestData.lock) {
            /* if too many request with the same UID... stop to monitor location request */
            HashSet<String> listenerSet = mListenersByUid.computeIfAbsent(uid, new MappingFunction(14));
            // The set ignores duplicates, so repeat requests from one receiver do not grow the
            // count. Example: with 29 distinct ids, adding a 30th gives size 30, which is not
            // below 30, so the uid is blocklisted.
            listenerSet.add(receiverId);
            int listenerSize = listenerSet.size();
            if (listenerSize < MAX_ALLOWED_LISTNER_SIZE) {
                onRequestLocationUpdatesLocked(elapsedRealTime, updatedRequest);
            } else {
                FlpLog.warn(TAG, "Stop Monitoring UID[" + uid + "] by too many listeners!");
                // From here on, manageMsgForGoogle drops further messages from this uid.
                mBlocklistUids.add(uid);

                HashSet<String> sameUidRecordsSet = this.mListenersByUid.get(Integer.valueOf(uid));
                if (sameUidRecordsSet != null) {
                    for (String itemReceiverId : new ArrayList<>(sameUidRecordsSet)) {
                        Receiver itemReceiver = this.mReceiversById.get(itemReceiverId);
                        if (itemReceiver != null) {
                            // binderDied removes each receiver and its request while this thread
                            // already holds the lock. Java monitors are reentrant, so this does
                            // not deadlock. binderDied drops each id from the set, so the loop
                            // runs over a copy.
                            itemReceiver.binderDied();
                        }
                    }
                    // The set itself is dropped once binderDied has emptied it.
                    mListenersByUid.remove(Integer.valueOf(uid));
                }
            }
        }
    }

    /**
     * Yields "[GMS] NO_BLOCKLIST" when empty; otherwise it yields "[GMS] " followed by the
     * blocklist entries, each passed through MappingFunction(15) and joined with commas.
     */
    public String getBlocklistDump() {
        StringBuilder s = new StringBuilder();
        s.append("[GMS] ");
        if (mBlocklistUids.isEmpty()) {
            s.append("NO_BLOCKLIST");
        } else {
            String uids = (String)mBlocklistUids.stream()
                    .map(new MappingFunction(15))
                    .collect(Collectors.joining(","));
            s.append(uids);
        }
        
        return s.toString();
    }

    /**
     * Entry point for one message: arg1 is only logged, and arg2 is the fallback uid when the
     * bundle lacks "uid".
     */
    public void manageMsgForGoogle(long elapsedRealTime, Message msg) {
        int code = msg.arg1;
        int uid = msg.arg2;
        Bundle bundle = msg.getData();
        if (bundle == null) {
            FlpLog.error(TAG, "manageMsgForGoogle, bundle is null so return");
            return;
        }

        // The parcel is looked up in the bundle first, then in msg.obj; a failed cast is logged,
        // and with pp still null the message is dropped.
        ParcelableParcel pp = (ParcelableParcel) bundle.getParcelable("pp");
        if (pp == null) {
            try {
                pp = (ParcelableParcel) msg.obj;
            } catch (ClassCastException e) {
                FlpLog.error(TAG, "Failed to cast msg.obj(Object) to pp(ParcelableParcel)");
            }

            if (pp == null) {
                return;    
            }
        }
        
        String interfaceName = bundle.getString("interfaceName");
        int uid1 = bundle.getInt("uid", uid);
        int pid = bundle.getInt(MSG_PID, 0);
        // Missing keys default to procState -1, no location capability, pid 0 and permission level
        // 0.
        int procState = bundle.getInt("procState", -1); 
        boolean hasLocationCapability = bundle.getBoolean("hasLocationCapability", false);
        int permissionLevel = bundle.getInt("permissionLevel");

        // Messages from blocklisted uids are ignored without parsing.
        if (!mBlocklistUids.contains(Integer.valueOf(uid1))) {
            String packageName = onGetPackageName(uid1, pid, null);
         
            FlpLog.info(TAG, "ManageMsgForGoogle, code = " + code + " / interfaceName = " + interfaceName);
            newGmsRequestOrRemove(elapsedRealTime, pp, packageName, uid1, pid, procState, hasLocationCapability, permissionLevel);
        }
    }

    /**
     * Runs for each new location: counts a delivery for each GMS_FUSED request that is due and
     * removes those whose update quota reaches zero.
     */
    @Override // com.sec.location.nsflp2.manager.ManagerBase 
    public void onGmsLocationChanged(long elapsedRealTime, Location location) {
        FlpLog.debug("updateGmsPassiveLocation");
        
        List<ILocationRequestInfo> requestInfoList = RequestDataHolder.instance.getRequestList("GMS_FUSED");
        if (requestInfoList == null || requestInfoList.isEmpty()) {
            FlpLog.debug("No active GMS request");
            return;
        }

        List deadRequests = null;
        for (ILocationRequestInfo info : requestInfoList) {
            long recentUpdateTimeDiff = elapsedRealTime - info.getLastUpdateTime();
            // Example: an interval of 1000 ms gives a threshold of 900 ms, so with the last update
            // at 5000 a location at 5950 is due (diff 950) while one at 5850 is not.
            long requestIntervalMs = info.getInterval() - MAX_PROVIDER_SCHEDULING_JITTER_MS;
            if (recentUpdateTimeDiff < requestIntervalMs) {
                FlpLog.debug("Not sufficient to deliver the location to the receiver");
            } else {
                int numUpdatesLeft = info.decrementNumUpdates(elapsedRealTime);
                FlpLog.debug("Remain numUpdates=" + numUpdatesLeft + " for " + info.getPackageName() + "[" 
                    + info.getListenerId() + "]");
                // Only an exact 0 return marks the request finished.
                if (numUpdatesLeft == 0) {
                    FlpLog.info(TAG, "Finished to broadcast the all required position count to a receiver, "
                        + info.getListenerId());
                    if (deadRequests == null) {
                        deadRequests = new ArrayList();
                    }
                    deadRequests.add(info);
                }
            }
        }
        
        if (deadRequests == null || deadRequests.isEmpty()) {
            return;
        }

        // Removals are made only after the scan over the request list has finished.
        Iterator<ILocationRequestInfo> deadRequestsIterator = deadRequests.iterator();
        while (deadRequestsIterator.hasNext()) {
            ILocationRequestInfo deadRequest = deadRequestsIterator.next();
            Receiver receiver = mReceiversById.get(deadRequest.getListenerId());
            // A request whose listener id no longer maps to a Receiver is skipped.
            if (receiver != null) {
               removeLocationUpdates(elapsedRealTime, deadRequest.getUid(), receiver, deadRequest.getPackageName(), 997, false); 
            }
        }
    }

    /**
     * Lifts the block so the uid's messages are parsed again; a uid not on the list is left as it
     * is.
     */
    public void packageRemoved(long elapsedRealTime, int uid) {
        if (mBlocklistUids.remove(Integer.valueOf(uid))) {
            FlpLog.info(TAG, "Remove UID[" + uid + "] in block list");
        }
    }

    
}
