/*
 * Buffers NMEA sentences from the location service into the GNSS engine's NMEA logger and rolls
 * over to a new log file once a size limit is passed.
 */
package nmea;

import gps.utlog.LocationManagerController;
import gps.utlog.NmeaLogger;

import android.location.OnNmeaMessageListener;
import android.support.v4.media.session.FlpLog;

import com.sec.location.nsflp2.manager.GnssEngineManager;

import java.util.concurrent.CopyOnWriteArrayList;

public final class NmeaListener implements OnNmeaMessageListener {
    public final NmeaEventListener host;

    public NmeaListener(NmeaEventListener host) {
        super();
        this.host = host;
    }

    @Override
    public final void onNmeaMessage(String nmea, long timestamp) {
        // Empty sentences, a missing logger holder, or a logger with no file are all dropped
        // without buffering.
        if (nmea == null || nmea.isEmpty()) {
            return;
        } else {
            LocationManagerController loggerHolder = ((GnssEngineManager)host).loggerHolder;
            if (loggerHolder == null) {
                return;
            } else {
                NmeaLogger nmeaLogger = (NmeaLogger) loggerHolder.userInfo;
                if (!nmeaLogger.hasFile()) {
                    FlpLog.debug("Failed to set nmea due to invalid file info");
                } else {
                    CopyOnWriteArrayList pendingLines = nmeaLogger.pendingLines;
                    pendingLines.add(nmea);
                    // logSize counts characters of the buffered sentences since the last reset,
                    // not bytes.
                    nmeaLogger.logSize += nmea.length();
                    // Flush the buffered lines and roll over to a new file once the size limit is passed
                    if (nmeaLogger.logSize > 512000L) {
                        FlpLog.info("NmeaLogger_FLP", "file size is over so create a new nmea file");
                        // Example: logSize 511990 plus an 82-character sentence gives 512072,
                        // above 512000, so all pending lines are joined without separators and
                        // written as one block.
                        String originalLogs = String.join("", pendingLines);
                        nmeaLogger.writeLog(originalLogs);
                        nmeaLogger.resetState();
                        // The index is read then incremented, so with fileIndex 3 the new file is
                        // filePath + "_nmea_3.txt" and the next rollover uses 4.
                        nmeaLogger.createLogFile(nmeaLogger.filePath + "_nmea_" + nmeaLogger.fileIndex++ + ".txt");
                    }
                    return;
                }
            }
        }
    }
}
