/*
 * Base Handler for the log writers. It tracks the current log file path, a size counter and
 * pending lines. writeLog sends the content, with logType and path, through the manager's remote
 * callback, so no local file I/O is done here. The File object only supplies the path.
 */
package gps.utlog;

import android.location.INSLocationCallback;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.session.FlpLog;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class UtLogger extends Handler {
    public final LocationManagerController manager;
    public final CopyOnWriteArrayList<String> pendingLines;
    public final int logType;
    public File logFile;
    public long logSize;
    public boolean running;

    public UtLogger(int logType, LocationManagerController locationManagerController) {
        this.manager = locationManagerController;
        this.pendingLines = new CopyOnWriteArrayList<>();
        this.logType = logType;
    }

    /**
     * Uses the Calendar fields YEAR, MONTH (zero-based, hence the +1), DAY_OF_MONTH, HOUR_OF_DAY,
     * MINUTE, SECOND and MILLISECOND. The result is yyyyMMdd_HHmmssSSS in local time, for example
     * eight digits, an underscore and nine digits.
     */
    public static String formatTimestampName() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return String.format("%04d%02d%02d_%02d%02d%02d%03d",
                Integer.valueOf(calendar.get(1)),
                Integer.valueOf(calendar.get(2) + 1),
                Integer.valueOf(calendar.get(5)),
                Integer.valueOf(calendar.get(11)),
                Integer.valueOf(calendar.get(12)),
                Integer.valueOf(calendar.get(13)),
                Integer.valueOf(calendar.get(14)));
    }

    /**
     * Only records the path and resets the size; nothing is created on disk here.
     */
    public void createLogFile(String path) {
        this.logFile = new File(path);
        this.logSize = 0L;
        FlpLog.info("UtLogger_FLP", "Create file, " + this.logFile);
    }

    /**
     * After this hasFile is false and all unwritten lines are gone.
     */
    public void resetState() {
        FlpLog.debug("initializeValues");
        this.pendingLines.clear();
        this.logSize = 0L;
        this.logFile = null;
    }

    public boolean hasFile() {
        return this.logFile != null;
    }

    /**
     * Writes only when a path is set and the content is non-empty; otherwise it logs an error or a
     * warning. With no callback the content is silently dropped, and remote failures are logged,
     * not thrown.
     */
    public void writeLog(String content) {
        if (this.logFile == null) {
            FlpLog.error("UtLogger_FLP", "writeFile, mFile is null");
        } else if (content != null && !content.isEmpty()) {
            int type = this.logType;
            FlpLog.info("UtLogger_FLP", "writeUtLog, type : " + type + " path : " + this.logFile.getPath());
            String path = this.logFile.getPath();
            LocationManagerController controller = this.manager;
            try {
                INSLocationCallback callback = (INSLocationCallback) controller.callback;
                if (callback != null) {
                    callback.writeUtLog(type, path, content);
                }
            } catch (RemoteException | NoSuchMethodError e) {
                FlpLog.error("LocationManagerController_FLP", "Failed to writeUtLog, " + e);
            }
        } else {
            FlpLog.warn("UtLogger_FLP", "No need to write file");
        }
    }
}
