/*
 * Adapts one ApiUsageManager update into a Consumer over a request list, carrying the batch time
 * and an action code into each call.
 */
package com.sec.location.nsflp2.manager;

import com.android.server.location.nsflp.ILocationRequestInfo;

import java.util.function.Consumer;

public final class RequestUsageConsumer implements Consumer {
    public final int action;
    public final ApiUsageManager apiUsageManager;
    /**
     * The same timestamp is used for every request in one batch.
     */
    public final long time;

    public RequestUsageConsumer(ApiUsageManager apiUsageManager, long time, int action) {
        this.action = action;
        this.apiUsageManager = apiUsageManager;
        this.time = time;
    }

    @Override
    public final void accept(Object o) {
        ILocationRequestInfo iLocationRequestInfo = (ILocationRequestInfo) o;
        // Action 0 calls activateUsage; any other value, including the 1 used for removals, calls
        // deactivateUsage.
        switch (this.action) {
            case 0:
                this.apiUsageManager.activateUsage(this.time, iLocationRequestInfo);
                break;
            default:
                this.apiUsageManager.deactivateUsage(this.time, iLocationRequestInfo);
                break;
        }
    }
}
