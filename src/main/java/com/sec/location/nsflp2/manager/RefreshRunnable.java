/*
 * Runs as a task that always throws NotImplementedException, so whatever thread executes it ends
 * with that exception uncaught.
 */
package com.sec.location.nsflp2.manager;

import common.NotImplementedException;

/**
 * Posted for the TEST_NSFLP actions: a refresh with no event type, which, like
 * FlpEventManager.handleEvent with a null type, is not implemented and throws.
 */
public final class RefreshRunnable implements Runnable {

    @Override
    public final void run() {
        throw new NotImplementedException("An operation is not implemented.");
    }
}
