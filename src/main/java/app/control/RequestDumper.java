/*
 * Builds human-readable text about location requests for dumps. A caller-supplied timestamp is the
 * reference point for relative times and for the end of active snapshots. appendRequestDetails and
 * appendRecordStatus describe one RequestSnapshot, using computeDuration for lengths.
 * appendRequestList writes one comma-separated line per request, built from its latest snapshot.
 * formatStatusChange encodes one StatusChange compactly.
 */
package app.control;

import com.android.server.location.nsflp.ILocationRequestInfo;

import app.brimevia.model.LocationPolicy;
import app.brimevia.model.StateMapper;
import app.brimevia.model.TimeFormat;
import locationhelper.LocationHelper;

import java.util.List;

public final class RequestDumper {

    /**
     * Duration in ms. If an expiration is set, it is expiration minus request time. Otherwise the
     * end is timestamp for an active snapshot or endTime, minus startTime. Example: startTime 1000
     * and endTime 4000 give 3000.
     */
    public static long computeDuration(long timestamp, RequestSnapshot snapshot) {
        ILocationRequestInfo request = snapshot.request;
        if (request.getExpirationTime() != Long.MAX_VALUE) {
            return request.getExpirationTime() - request.getRequestTime();
        } else {
            long lastTime = (snapshot.startCode == snapshot.endCode) ? timestamp : snapshot.endTime;
            return lastTime - snapshot.startTime;
        }
    }

    /**
     * Encodes the status ordinal, an underscore, and the time since timestamp clamped at 0, then
     * ends with "#" for REMOVE and "," for anything else. Example: PAUSED (ordinal 2) at 5000 with
     * timestamp 3000 gives format(2) + "_" + format(2000) + ",". A change earlier than timestamp
     * shows 0.
     */
    public static String formatStatusChange(long timestamp, StatusChange statusChange) {
        StringBuilder sb = new StringBuilder();
        RequestStatus status = statusChange.status;

        return sb
            .append(TimeFormat.format(status.ordinal()))
            .append("_")
            .append(TimeFormat.format(Math.max(statusChange.timestamp - timestamp, 0L)))
            .append(status == RequestStatus.REMOVE ? "#" : ",")
            .toString();
    }

    /**
     * Describes how the snapshot ended. Active, paused (endCode 4) and removed (endCode 5) each
     * get a line. Any other inactive endCode adds no line, but the background duration and
     * trailing expiry checks still run.
     */
    public static void appendRecordStatus(long timestamp, StringBuilder sb, RequestSnapshot snapshot) {
        // startCode == endCode marks an active snapshot, the same test computeDuration uses.
        final boolean isActive = snapshot.startCode == snapshot.endCode;
        ILocationRequestInfo request = snapshot.request;

        if (isActive) {
            sb.append("\n                " + "- Active location request");
        } else {
            int impNum = snapshot.endImportance;
            boolean locCap = snapshot.endLocationCapability;
            long endTime = snapshot.endTime;

            if (4 == snapshot.endCode) { // paused
                // startTime equal to endTime means it never started. That line reports imp from
                // importance, while the paused line uses endImportance.
                if (snapshot.startTime == endTime) {
                    sb.append("\n                " + "- Not started");
                    sb.append(" (duration=" + computeDuration(timestamp, snapshot) + "ms");
                    sb.append(", imp=" + LocationHelper.describeImportance(snapshot.importance));
                    sb.append(", locCap=" + locCap);
                    sb.append(")");
                } else {
                    sb.append("\n                " + "- Paused by " + snapshot.pauseReason);
                    sb.append(" at " + TimeFormat.formatTime(timestamp, endTime));
                    sb.append(" (duration=" + computeDuration(timestamp, snapshot) + "ms");
                    sb.append(", imp=" + LocationHelper.describeImportance(impNum));
                    sb.append(", locCap=" + locCap);
                    sb.append(")");
                }
            } else if (5 == snapshot.endCode) { // removed
                // A set expiration reports "Expired at", followed by the raw expiration value in
                // parentheses. Otherwise the line reports the snapshot's endTime.
                if (request.getExpirationTime() != Long.MAX_VALUE) {
                    sb.append("\n                " + "- Expired at " + TimeFormat.formatTime(timestamp, request.getExpirationTime()) + "(" + request.getExpirationTime() + ")");
                } else {
                    sb.append("\n                " + "- Removed at " + TimeFormat.formatTime(timestamp, endTime));
                }
                sb.append(" (duration=" + computeDuration(timestamp, snapshot) + "ms");

                // endImportance values 998, 997 and 999 replace the imp and locCap fields with the
                // fixed labels below.
                if (impNum == 998) {
                    sb.append(", binder_died)");

                } else if (impNum == 997) {
                    sb.append(", zero_num_updates)");

                } else if (impNum == 999) {
                    sb.append(", timer_expired)");

                } else {
                    sb.append(", imp=" + LocationHelper.describeImportance(impNum));
                    sb.append(", locCap=" + locCap);
                    sb.append(")");
                }
            }

        }

        // Add background duration
        long bgDuration = snapshot.backgroundDuration;
        // Appended after the closing parenthesis, and only when positive.
        if (bgDuration > 0) {
            sb.append(", BG duration=" + bgDuration + "ms");
        }

        // Paused records of requests that are no longer active also show their expiry or removal time
        if (4 == snapshot.endCode && !request.isActiveRequest()) {
            if (request.getExpirationTime() != Long.MAX_VALUE) {
                sb.append("\n                " + "- Expired at " + TimeFormat.formatTime(timestamp, request.getExpirationTime()) + "(" + request.getExpirationTime() + ")");
            } else {
                sb.append("\n                " + "- Removed at " + TimeFormat.formatTime(timestamp, request.getRemovedTime()));
            }
        }
    }

    /**
     * Writes one summary line: requester tag, the start verb and time, then package, uid and
     * request parameters. Requester 1 shows a priority only for the "fused" provider. The final
     * branch, which covers every requester other than 1, 3 and 4, always shows a priority and adds
     * batching when maxWaitTime exceeds interval. Example: interval 1000 and maxWaitTime 5000
     * append " (batching, maxWaitTime=5000)".
     */
    public static void appendRequestDetails(long timestamp, StringBuilder sb, RequestSnapshot snapshot) {
        ILocationRequestInfo request = snapshot.request;
        final int requester = request.getRequester();
        final String provider = request.getProvider();

        if (3 == requester) {
            sb.append("[SemLocationManager]");

        } else if (4 == requester) {
            sb.append("[MeasurementCallback]");

        } else if (1 == requester) {
            sb.append("[LocationManager] ");
            sb.append(provider);

            if ("fused".equals(provider)) {
                sb.append(" (" + LocationPolicy.priorityName(request.getQuality()) + ")");
            }
        } else {
            sb.append("[FusedLocationApi] " + LocationPolicy.priorityName(request.getQuality()));
            if (request.getMaxWaitTime() > request.getInterval()) {
                sb.append(" (batching, maxWaitTime=" + request.getMaxWaitTime() + ")");
            }
        }

        // A startCode other than 1, 2 or 3 writes no verb, so the time follows the requester text
        // directly.
        final int quality = snapshot.startCode;
        if (1 == quality) {
            sb.append(" request at ");
        } else if (3 == quality) {
            sb.append(" resumed at ");
        } else if (2 == quality) {
            sb.append(" re-synced at ");
        }
        sb.append(TimeFormat.formatTime(timestamp, snapshot.startTime));

        sb.append(" from " + request.getPackageName());
        sb.append("(" + request.getUid() + ")");

        // Passive requests omit the interval. The minimum interval is shown only for requester 1.
        sb.append("passive".equals(request.getProvider()) ? "" : " interval=" + request.getInterval() + "ms");
        sb.append(requester == 1 ? " (min=" + request.getMinUpdateInterval() + "ms)" : "");
        sb.append(", perm=" + LocationHelper.describePermission(snapshot.permission));
        sb.append(", imp=" + LocationHelper.describeImportance(snapshot.importance));
        sb.append(", locCap=" + snapshot.locationCapability);
        sb.append(request.isSettingsByPass() ? ", settingsByPass=true" : "");
        sb.append(request.isFullTracking() ? ", full-tracking=true" : "");
        sb.append(request.isSingleShot() ? ", singleShot=true" : "");

        float smallestDisplacement = request.getSmallestDisplacement();
        // The displacement is printed only when it is nonzero.
        if (smallestDisplacement != 0) {
            sb.append(", disp=" + smallestDisplacement);
        }
        sb.append(" with " + request.getListenerId());
        sb.append(" (" + request.getCallbackType() + ")");
    }

    /**
     * Each line ends with "current status=FG" or "current status=BG" and a newline. Requester 4 is
     * labeled UNKNOWN here, although appendRequestDetails calls it MeasurementCallback. A quality
     * of -1 prints " UNKNOWN" with a leading space.
     */
    public static void appendRequestList(long timestamp, StringBuilder sb, List requests) {
        for (ILocationRequestInfo request : (List<ILocationRequestInfo>) requests) {
            sb.append(request.getPackageName());
            sb.append("[" + request.getUid() + "],");
            sb.append(request.getListenerId() + ",");

            final int requester = request.getRequester();
            if (1 == requester) {
                sb.append("LMS,");
            } else if (2 == requester) {
                sb.append("GMS,");
            } else if (3 == requester) {
                sb.append("SLOC,");
            } else {
                sb.append("UNKNOWN,");
            }

            sb.append(request.getProvider() + ",");
            int quality = request.getQuality();
            sb.append("quality=" + (quality == -1 ? " UNKNOWN" : quality) + ",");
            sb.append("interval=" + request.getInterval() + ",");
            if (request.isSettingsByPass()) {
                sb.append("settingsByPass=true,");
            }
            if (request.isFullTracking()) {
                sb.append("full-tracking=true,");
            }
            sb.append("requestTime=" + TimeFormat.formatTime(timestamp, request.getRequestTime()) + ",");

            List<RequestSnapshot> snapshots = request.getRequestRecordList(timestamp);
            int recordSize = snapshots.size();
            if (recordSize > 0) {
                // Only the last snapshot in the record list is described.
                RequestSnapshot snapshot = snapshots.get(recordSize - 1);
                final int quality2 = snapshot.startCode;
                final boolean isActive = quality2 == snapshot.endCode;
                final int mode = snapshot.permission;

                if (isActive) {
                    // The label comes from StateMapper's index of startCode, not from startCode
                    // itself. Any index other than 0, 1 or 2 writes no label, but the time and
                    // permission fields still follow.
                    int stateInt = StateMapper.indexOf(quality2);

                    switch (stateInt) {
                        case 0:
                            sb.append("requested status=(");
                            break;
                        case 1:
                            sb.append("re-synced status=(");
                            break;
                        case 2:
                            sb.append("resumed status=(");
                            break;
                    }

                    sb.append("time=" + TimeFormat.formatTime(timestamp, snapshot.startTime));
                    sb.append(",perm=" + LocationHelper.describePermission(mode));
                    sb.append(",imp=" + LocationHelper.describeImportance(snapshot.importance));
                    sb.append(",locCap=" + snapshot.locationCapability);
                    sb.append("),");

                } else {
                    // An inactive snapshot with an endCode other than 4 adds no status group.
                    if (4 == snapshot.endCode) {
                        sb.append("paused status=(");
                        sb.append("time=" + TimeFormat.formatTime(timestamp, snapshot.endTime));
                        sb.append(",perm=" + LocationHelper.describePermission(mode));
                        sb.append(",imp=" + LocationHelper.describeImportance(snapshot.endImportance));
                        sb.append(",locCap=" + snapshot.endLocationCapability);
                        sb.append(",paused by=" + snapshot.pauseReason);
                        sb.append("),");
                    }
                }
            }
            // A backgroundEnterTime of 0 means foreground.
            sb.append("current status=" + (request.getBackgroundEnterTime() == 0 ? "FG" : "BG"));
            sb.append("\n");
        }
    }
}
