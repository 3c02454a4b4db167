/*
 * Opens and closes an NMEA log file according to the issue-tracker and GNSS-engine states. A file
 * path is recorded only while both are on. Turning either off ends the file: pending lines are
 * flushed only above a size threshold, the state is reset and the file index goes back to 1.
 */
package gps.utlog;

import android.support.v4.media.session.FlpLog;

public final class NmeaLogger extends UtLogger {
    /**
     * Minimum logSize, in bytes, for pending lines to be written when the file is closed.
     */
    private static final long MIN_NMEA_FLUSH_BYTES = 5120;
    public boolean active;
    public String filePath;
    public int fileIndex;

    public NmeaLogger(int logType, LocationManagerController locationManagerController) {
        super(logType, locationManagerController);
    }

    /**
     * A file is opened only when both flags are true and none is open. Any other combination
     * closes the open file, and repeated calls are harmless. The name is the issuetracker
     * directory plus the timestamp, then _nmea_ and the post-incremented index, so an index of 1
     * gives "<timestamp>_nmea_1.txt".
     */
    public void onIssueTrackerOrEngineChanged(boolean issueTrackerOn, boolean engineOn) {
        FlpLog.info("NmeaLogger_FLP", "onChangedIssueTrackerOrGnssEngine, it=" + issueTrackerOn + ", engine=" + engineOn);
        boolean hasFile = hasFile();
        if (issueTrackerOn && engineOn) {
            if (!hasFile) {
                String timestamp = UtLogger.formatTimestampName();
                this.filePath = "/data/log/gps/issuetracker/" + timestamp;
                StringBuilder sb = new StringBuilder();
                sb.append(this.filePath);
                sb.append("_");
                sb.append("nmea");
                sb.append("_");
                sb.append(this.fileIndex++);
                sb.append(".txt");
                createLogFile(sb.toString());
            }
        } else if (hasFile) {
            // Below 5120 bytes the pending lines are not written, and resetState then discards
            // them.
            if (this.logSize >= MIN_NMEA_FLUSH_BYTES) {
                writeLog(String.join("", this.pendingLines));
            }
            resetState();
            this.fileIndex = 1;
        }
    }
}
