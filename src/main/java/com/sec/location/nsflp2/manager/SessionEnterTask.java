/*
 * A runnable that, when run, counts one more fix in its owner's current session and records an
 * ENTER transition at the captured timestamp in that session's satellite pool. The owner's target
 * must be a FusedRequestManager for the cast to succeed.
 */
package com.sec.location.nsflp2.manager;

import app.collections.BoundedSkipListMap;
import app.control.LsiMessageHandler;
import session.GpsSession;
import session.SessionTransition;

public final class SessionEnterTask implements Runnable {
    public final long timestamp;
    public final LsiMessageHandler owner;

    public SessionEnterTask(LsiMessageHandler owner, long timestamp) {
        this.owner = owner;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        GpsSession currentSession = ((FusedRequestManager) owner.target).getCurrentSession();
        currentSession.fixCount++;
        Long key = timestamp;
        SessionTransition transition = SessionTransition.ENTER;
        BoundedSkipListMap boundedSkipListMap = currentSession.satellitePool;
        boundedSkipListMap.put(key, transition);
    }
}
