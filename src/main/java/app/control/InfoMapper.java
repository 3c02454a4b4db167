/*
 * Maps an ILocationRequestInfo to data at a fixed timestamp. Mode 0 gives its request record list,
 * mode 1 its process status infos, and any other mode wraps it with the timestamp in a
 * LocationRequestProxy.
 */
package app.control;

import com.android.server.location.nsflp.ILocationRequestInfo;

import location.request.LocationRequestProxy;

import java.util.function.Function;

public final class InfoMapper implements Function {
    public final int mode;
    public final long timestamp;

    public InfoMapper(int mode, long timestamp) {
        this.mode = mode;
        this.timestamp = timestamp;
    }

    @Override
    public Object apply(Object request) {
        switch (mode) {
            case 0:
                return ((ILocationRequestInfo) request).getRequestRecordList(timestamp);
            case 1:
                return ((ILocationRequestInfo) request).getProcessStatusInfos(timestamp);
            default:
                return new LocationRequestProxy(timestamp, (ILocationRequestInfo) request);
        }
    }
}
