/*
 * A Consumer that retires one location request at a time. It stamps the removal time, stores a
 * stop status built from the given importance and capability, and closes any open background
 * interval. It then moves the request from the active list to the removed list and adds long-lived
 * high-power requests to owner.completedRecords. The fields are fixed at construction, so one
 * instance applies the same removal time and stop details to every request.
 */
package app.control;

import android.support.v4.media.session.FlpLog;

import com.android.server.location.nsflp.ILocationRequestInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class RequestRemover implements Consumer {
    public final LocationRequestData owner;
    public final long removeTime;
    public final int importance;
    public final boolean locationCapability;
    public final List requestList;
    public final ArrayList removedList;
    public final String listenerId;
    public final String provider;

    public  RequestRemover(LocationRequestData owner, long removeTime, int importance, boolean locationCapability, List requestList, ArrayList removedList, String listenerId, String provider) {
        this.owner = owner;
        this.removeTime = removeTime;
        this.importance = importance;
        this.locationCapability = locationCapability;
        this.requestList = requestList;
        this.removedList = removedList;
        this.listenerId = listenerId;
        this.provider = provider;
    }

    @Override
    public final void accept(Object request) {
        ILocationRequestInfo locationRequest = (ILocationRequestInfo) request;
        owner.getClass();
        long eventTime = removeTime;
        // This must come before the elapsed check below, which reads the removed time back from
        // the request.
        locationRequest.setRemovedTime(eventTime);

        RequestStateBuilder statusBuilder = new RequestStateBuilder(eventTime, 5, locationRequest.isForeground());
        statusBuilder.importance = this.importance;
        statusBuilder.locationCapability = this.locationCapability;
        locationRequest.setStopProcessStatusInfo(statusBuilder.build());

        // A zero enter time means no background interval is open. Otherwise, a request that
        // entered the background at 8000 and is removed at 9500 gets 1500 ms added.
        if (locationRequest.getBackgroundEnterTime() != 0) {
            long duration = eventTime - locationRequest.getBackgroundEnterTime();
            FlpLog.debug("Add bgDuration[" + duration + "], last enter=" + locationRequest.getBackgroundEnterTime());
            locationRequest.addBGDuration(duration);
        }

        requestList.remove(locationRequest);
        removedList.add(locationRequest);

        long elapsed = locationRequest.getRemovedTime() - locationRequest.getRequestTime();
        // A request counts when it lived at least 3000 ms, for example requested at 10000 and
        // removed at 13000.
        if (elapsed >= 3000 && locationRequest.isHighPowerRequest()) {
            owner.completedRecords.add(locationRequest);
        }

        FlpLog.info("LocationRequestData_FLP", "Remove in requestInfoList, " + listenerId + " / ListSize[" + provider + "]=" + requestList.size());
    }
}
