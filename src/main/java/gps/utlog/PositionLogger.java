/*
 * Writes debug history lines for first-fix (what 1) and engine-off (what 2) events. Each event is
 * matched against high-power location requests recorded around the event time and logged through
 * UtLogger.writeLog with type 2. Its public fields lastLocation, lastFixTime, sequence and pending
 * are the state that sendSuplDebugLog reads and resets before posting the engine-off message.
 */
package gps.utlog;

import app.control.LocationRequestData;
import app.control.RequestDataHolder;
import app.control.RequestDumper;
import app.control.RequestSnapshot;

import android.location.Location;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.session.FlpLog;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PositionLogger extends UtLogger {
    public final RequestDumper formatter;
    public String fileName;
    public long lastFixTime;
    public Location lastLocation;
    public boolean pending;
    /**
     * Starts at 1 and is incremented once per engine-off line by sendSuplDebugLog.
     */
    public long sequence = 1;

    public PositionLogger(LocationManagerController locationManagerController) {
        super(2, locationManagerController);
        LocationRequestData locationRequestData = RequestDataHolder.instance;
        this.formatter = new RequestDumper();
    }

    /**
     * Joins all pending lines with no separator, writes them as one block, then clears the list.
     * With an empty list, writeLog only logs that there is nothing to write.
     */
    public void flushHistory() {
        String join = String.join("", this.pendingLines);
        CopyOnWriteArrayList<String> lines = this.pendingLines;
        writeLog(join);
        lines.clear();
    }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        TimedMessage timedMessage;
        String line;
        LocationRequestData locationRequestData;
        // Only what 1 and what 2 are handled; any other message is ignored.
        int what = message.what;
        RequestDumper requestDumper = this.formatter;
        if (what != 1) {
            if (what == 2) {
                timedMessage = (TimedMessage) message.obj;
                long time = timedMessage.timeMillis;
                locationRequestData = RequestDataHolder.instance;
                StringBuilder sb = new StringBuilder();
                long elapsedRealtime = SystemClock.elapsedRealtime();
                Iterator<RequestSnapshot> it = locationRequestData.getRequestRecords(time).iterator();
                while (it.hasNext()) {
                    RequestSnapshot next = it.next();
                    // Keeps high-power requests whose requester is not 4 and that either have
                    // startCode equal to endCode with startTime before the event time, or an
                    // endTime within 1000 ms either side of it.
                    if (next.request.isHighPowerRequest() && next.request.getRequester() != 4 && ((next.startCode == next.endCode && next.startTime < time) || (next.endTime > time - 1000 && next.endTime < 1000 + time))) {
                        StringBuilder sb2 = new StringBuilder();
                        requestDumper.getClass();
                        RequestDumper.appendRequestDetails(elapsedRealtime, sb2, next);
                        // Commas are removed because the history line uses commas as field
                        // separators.
                        String details = sb2.toString().replace(",", "");
                        StringBuilder sb3 = new StringBuilder();
                        RequestDumper.appendRecordStatus(elapsedRealtime, sb3, next);
                        // Newlines are removed, commas become spaces, and a run of spaces before
                        // "-" is collapsed. Each matching request then ends with "|", with details
                        // and status split by ";".
                        sb.append(details).append(";").append(sb3.toString().replace("\n", "").replace(",", " ").replace("                -", "-")).append("|");
                    }
                }
                if (sb.length() == 0) {
                    sb.append("None");
                }
                String packages = "PACKAGE," + ((Object) sb);
                line = timedMessage.message + "," + packages + "\n";
                // A line over 102400 characters is dropped, with only a warning logged, rather
                // than written.
                if (line.length() > 102400) {
                    FlpLog.warn("PositionLogger_FLP", "handleEngineOff, failed to add debug history");
                    return;
                }
                writeLog(line);
            }
        } else {
            timedMessage = (TimedMessage) message.obj;
            long firstFixTime = timedMessage.timeMillis;
            locationRequestData = RequestDataHolder.instance;
            StringBuilder sb4 = new StringBuilder();
            long elapsedRealtime2 = SystemClock.elapsedRealtime();
            for (RequestSnapshot requestSnapshot : (List<RequestSnapshot>) locationRequestData.getRequestRecords(firstFixTime)) {
                // For a first fix only startTime is compared, within 1000 ms either side. For
                // example, a fix time of 50000 keeps start times from 49001 to 50999.
                if (requestSnapshot.request.isHighPowerRequest() && requestSnapshot.request.getRequester() != 4 && requestSnapshot.startTime > firstFixTime - 1000 && requestSnapshot.startTime < firstFixTime + 1000) {
                    StringBuilder sb5 = new StringBuilder();
                    requestDumper.getClass();
                    RequestDumper.appendRequestDetails(elapsedRealtime2, sb5, requestSnapshot);
                    sb4.append(sb5.toString().replace(",", "")).append("|");
                }
            }
            if (sb4.length() == 0) {
                sb4.append("None");
            }
            String packages = "PACKAGE," + ((Object) sb4);
            line = timedMessage.message + "," + packages + "\n";
            if (line.length() > 102400) {
                FlpLog.warn("PositionLogger_FLP", "handleFirstFix, failed to add debug history");
                return;
            }
            writeLog(line);
        }
    }
}
