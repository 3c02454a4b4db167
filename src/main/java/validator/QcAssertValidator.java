/*
 * Validates a JSON crash report with string fields Task, File, Line and Msg_, taking detect time,
 * duration and app name from extras. A report counts as a GNSS assertion when its task is a listed
 * process or it arrived soon after detection with a known duration; parse and cast failures are
 * logged and yield null.
 */
package validator;

import java.util.Arrays;
import java.util.HashSet;

import android.support.v4.media.session.FlpLog;
import app.brimevia.model.DeviceStatus;
import app.brimevia.model.StateMapper;
import app.brimevia.model.StatusSingleton;

import org.json.JSONException;
import org.json.JSONObject;

import assertion.AssertInfo;
import assertion.AssertRecord;
import assertion.AssertType;

public final class QcAssertValidator implements AssertValidator {
    /**
     * Matched against the upper-cased Task, so "mgp_mc" counts as "MGP_MC".
     */
    public static final HashSet knownProcesses = new HashSet(Arrays.asList(
            "MGP_MC", "MGP_CC", "MGP_PP", "MGP_GPSFFT", "MGP_NF", "MGP_CD",
            "SM_LM", "SM_TM", "SM_PDCOMM_TCP", "PDCOMM_TD1", "GPSDIAG",
            "SM_PDCOMM_WMS", "GPS_FS", "MGP_PGI", "LOC_MIDDLEWARE", "LBS",
            "TLM", "XTM", "SDP", "SM_GM", "WWANME_CONTROL", "WWANME_MEASPROC",
            "GNSS_MSGR", "ESP", "WLM", "TLE", "GNSS_SOCKET"));

    @Override
    public final AssertRecord validate(String input, long timestamp, Object ... extras) {
        try {
            // Fewer than three extras returns null before any parsing.
            if (extras.length < 3) {
                return null;
            }
            JSONObject json = new JSONObject(input);
            String logJson = "cpCrashReported, " + json;
            FlpLog.info("QcGnssAssertValidator_FLP", logJson);

            // A missing key throws JSONException and a numeric value such as "Line": 42 throws
            // ClassCastException; both are caught below.
            String task = (String) json.get("Task");
            String file = (String) json.get("File");
            String line = (String) json.get("Line");
            String msg = (String) json.get("Msg_");

            // Both values must be boxed as Long; an Integer throws ClassCastException.
            long cpDetectTime = (Long) extras[0];
            long duration = (Long) extras[1];
            String appName = (String) extras[2];

            // For an unlisted task, timestamp 200,000 and detect time 50,000 differ by 150,000,
            // under 180,000, so with duration 5 the report is accepted, while with duration -1 it
            // is not.
            boolean isValid = knownProcesses.contains(task.toUpperCase()) || (timestamp - cpDetectTime < 180000 && duration != -1);

            if (isValid) {
                String validMsg = "CP crash associated with QC GNSS occurred";
                FlpLog.warn("QcGnssAssertValidator_FLP", validMsg);

                DeviceStatus status = StatusSingleton.INSTANCE;
                AssertInfo assertInfo = new AssertInfo();
                assertInfo.type = AssertType.GNSS;
                assertInfo.chipVendor = StateMapper.vendorName(status.chipVendor);
                assertInfo.hwVersion = status.getRevision();
                assertInfo.swVersion = task;
                assertInfo.fileName = file;
                assertInfo.fileLine = line;
                // Msg_ "abort" with duration 5 becomes "abort_duration=5"; the Task goes into
                // swVersion, and the detect time, not the receive timestamp, becomes startTime.
                assertInfo.message = msg + "_duration=" + duration;
                assertInfo.startTime = cpDetectTime;
                assertInfo.appName = appName;
                return new AssertRecord(assertInfo);
            }
        } catch (JSONException e) {
            FlpLog.error("QcGnssAssertValidator_FLP", "Failed to parsing string, " + e);
        } catch (ClassCastException e) {
            FlpLog.error("QcGnssAssertValidator_FLP", "Failed to cast" + e);
        }
        return null;
    }
}
