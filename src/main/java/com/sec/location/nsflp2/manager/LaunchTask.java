package com.sec.location.nsflp2.manager;

/**
 * Running this has no other effect; the value read is discarded.
 */
public final class LaunchTask implements Runnable {

    @Override
    public final void run() {
        // Reading the field makes sure FlpEventManager is initialized.
        int initialState = FlpEventManager.INITIAL_STATE;
    }
}
