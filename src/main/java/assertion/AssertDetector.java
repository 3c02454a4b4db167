/*
 * Reports assertions found by a subclass's validate. A non-null record is logged, turned into an
 * ordered map of detail fields and handed to the big-data logger held by the callback. GNSS
 * records from chip vendors 2, 4 or 5 take the ADAD path, keyed by file, line and message; all
 * others take NSAD, keyed by the type code. Sending is limited to once an hour per key through the
 * logger's featureStates map, while the formatted map is stored locally on every call.
 */
package assertion;

import java.util.Arrays;

import android.support.v4.media.session.FlpLog;
import app.brimevia.model.BigdataSink;
import app.brimevia.model.DeviceStatus;
import app.brimevia.model.LocationFeature;
import app.brimevia.model.StatusSingleton;
import app.brimevia.model.TimeFormat;
import app.brimevia.bigdata.BigdataLogger;
import com.sec.location.nsflp2.manager.AssertManager;
import locationhelper.LocationHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class AssertDetector {
    public final AssertEventListener callback;
    public final String tag;

    public AssertDetector(AssertType type, AssertEventListener callback) {
        LocationHelper.checkNonNullParameter(callback, "mCallback");
        this.callback = callback;
        // For GNSS the tag is "GNSSAssertDetector_FLP".
        this.tag = type.name() + "AssertDetector_FLP";
    }

    /**
     * Returns null when the data holds no assertion, which ends reportAssert without logging.
     */
    public abstract AssertRecord validate(Object data, long timestamp, Object ... extras);

    public final AssertRecord reportAssert(Object data, long timestamp, Object ... extras) {
        AssertRecord info = this.validate(data, timestamp, Arrays.copyOf(extras, extras.length));
        if (info != null) {
            String logMsg = "Detect Assertion, " + info.toString();
            FlpLog.error(this.tag, logMsg);
            // The callback must be an AssertManager, and its bigdataOutput a BigdataLogger, or
            // these casts throw ClassCastException.
            AssertManager manager = (AssertManager) this.callback;

            DeviceStatus status = StatusSingleton.INSTANCE;
            int mode = status.chipVendor;
            // Vendors 2, 4 and 5 are the ones GnssAssertDetector builds validators for.
            boolean isGnss = AssertType.GNSS.equals(info.type) && (mode == 4 || mode == 2 || mode == 5);

            AssertType assertType = info.type;
            LinkedHashMap assertDetailInfoMap = new LinkedHashMap();

            if (isGnss) {
                assertDetailInfoMap.put("PKNM", info.appName);
            } else {
                assertDetailInfoMap.put("CATEGORY", assertType.code);
            }
            assertDetailInfoMap.put("CHIP_VENDOR", info.chipVendor);
            assertDetailInfoMap.put("FILE_NAME", info.fileName);
            assertDetailInfoMap.put("FILE_LINE", info.fileLine);

            String msg = info.message;
            if (msg == null) {
                msg = "NA";
            } else {
                // A null message becomes "NA"; otherwise a 250-character message is cut to 100
                // characters on the GNSS path and kept whole on the other.
                int limit = isGnss ? 100 : 500;
                if (msg.length() > limit) {
                    msg = msg.substring(0, limit);
                }
            }
            assertDetailInfoMap.put("MESSAGE", msg);

            assertDetailInfoMap.put("START_TIME", TimeFormat.format(info.startTime, "MM-dd.HH:mm:ss.SSS"));
            assertDetailInfoMap.put("CHIP_HW", info.hwVersion);
            assertDetailInfoMap.put("CHIP_SW", info.swVersion);
            assertDetailInfoMap.put("BOOT", TimeFormat.format(status.bootCompleteTime, "MM-dd.HH:mm:ss.SSS"));

            if (isGnss) {
                // Extra GNSS fields follow the fixed keys; an extra key that matches one of them
                // keeps its earlier position but takes the new value.
                assertDetailInfoMap.putAll(info.extraInfo);
            }

            LocationFeature locationFeature = isGnss ? LocationFeature.ADAD : LocationFeature.NSAD;
            String dbCategory = assertType.code;

            if (locationFeature == LocationFeature.ADAD) {
                String fileName = (String) assertDetailInfoMap.get("FILE_NAME");
                String fileLine = (String) assertDetailInfoMap.get("FILE_LINE");
                String message = (String) assertDetailInfoMap.get("MESSAGE");
                // For file "a.c", line "42" and message "x" the key is "a.c_42_x"; NSAD keeps the
                // bare code such as "F".
                dbCategory = fileName + "_" + fileLine + "_" + message;
            }

            BigdataSink logBigData = manager.bigdataOutput;
            if (logBigData != null) {
                boolean useNsflpLogs = "F".equals(dbCategory) || "A".equals(dbCategory);
                BigdataLogger logger = (BigdataLogger) logBigData;
                HashMap featureMap = logger.featureStates;
                Long lastTime = (Long) featureMap.get(dbCategory);
                // The same assertion is logged at most once an hour
                if (lastTime != null && timestamp - lastTime <= 0x36EE80L) {
                    String skipMsg = "Skip assert logging occurred in an hour, " + dbCategory;
                    FlpLog.info("BigdataLogger_FLP", skipMsg);
                } else {
                    // The time is stored only when a log is sent, so the hour runs from the last
                    // send, not from the last skip.
                    featureMap.put(dbCategory, timestamp);
                    String logAssertMsg = "LoggingAssert " + locationFeature + " / " + dbCategory;
                    FlpLog.info("BigdataLogger_FLP", logAssertMsg);
                    FlpLog.debug("ddcOnly=" + false + " / " + assertDetailInfoMap);
                    logger.sendLog(locationFeature, null, assertDetailInfoMap);
                }

                // Local storage happens whether or not the send was skipped.
                String mapStr = TimeFormat.toLogString(assertDetailInfoMap);
                if (useNsflpLogs) {
                    logger.nsflpLogs.add(mapStr);
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(locationFeature.name()).append(" ").append(mapStr);
                    // Keyed by timestamp: an equal timestamp replaces the earlier entry, and a
                    // full map drops its lowest key.
                    logger.assertLogs.putBounded(timestamp, sb.toString());
                }
            }
        }
        return info;
    }
}
