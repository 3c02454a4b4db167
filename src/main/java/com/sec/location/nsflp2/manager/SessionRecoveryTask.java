/*
 * A runnable that passes a captured feature record to the FusedRequestManager's bigdata logger.
 * Only for the NSTR feature, it also counts a lost event in the current session and marks a
 * RECOVERY transition at the same timestamp in that session's satellite pool. The handler's target
 * must be a FusedRequestManager.
 */
package com.sec.location.nsflp2.manager;

import app.brimevia.bigdata.BigdataLogger;
import app.collections.BoundedSkipListMap;
import app.control.LsiMessageHandler;
import app.brimevia.model.LocationFeature;
import session.GpsSession;
import session.SessionTransition;

import java.util.HashMap;
import java.util.Map;

public final class SessionRecoveryTask implements Runnable {
    public final LsiMessageHandler handler;
    public final long timestamp;
    public final LocationFeature feature;
    public final Map data;
    public final String detail;

    public SessionRecoveryTask(LsiMessageHandler lsiMessageHandler, long timestamp, LocationFeature locationFeature, HashMap data, String detail) {
        this.handler = lsiMessageHandler;
        this.timestamp = timestamp;
        this.feature = locationFeature;
        this.data = data;
        this.detail = detail;
    }

    @Override
    public final void run() {
        LsiMessageHandler lsiMessageHandler = this.handler;
        long timestamp = this.timestamp;
        LocationFeature locationFeature = this.feature;
        Map map = this.data;
        String detail = this.detail;
        FusedRequestManager fusedRequestManager = (FusedRequestManager) lsiMessageHandler.target;
        ((BigdataLogger) fusedRequestManager.bigdataSink).recordLog(timestamp, locationFeature, map, detail);
        // Any feature other than NSTR stops after logging.
        if (locationFeature == LocationFeature.NSTR) {
            GpsSession currentSession = fusedRequestManager.getCurrentSession();
            currentSession.lostCount++;
            Long key = timestamp;
            SessionTransition transition = SessionTransition.RECOVERY;
            BoundedSkipListMap boundedSkipListMap = currentSession.satellitePool;
            boundedSkipListMap.put(key, transition);
        }
    }
}
