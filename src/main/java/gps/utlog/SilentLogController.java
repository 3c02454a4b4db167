/*
 * A Handler that turns an external silent GPS log on and off by broadcast. Callers set enabled,
 * issueTrackerOn and engineOn and then call reevaluate. reevaluate starts logging at once when all
 * of these hold together with a foreground high-power request, and otherwise queues a stop 10 s
 * later. A later start cancels that queued stop, and the started flag keeps each start or stop
 * from being broadcast twice in a row.
 */
package gps.utlog;

import app.control.RequestDataHolder;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.session.FlpLog;

import com.android.server.location.nsflp.ILocationRequestInfo;

import java.util.Iterator;

public final class SilentLogController extends Handler {
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final long STOP_DELAY_MS = 10000;
    public final Context context;
    public boolean engineOn;
    public boolean enabled;
    public boolean issueTrackerOn;
    public boolean started;

    public SilentLogController(Context context) {
        this.context = context;
    }

    /**
     * True as soon as any high-power request reports itself foreground; an empty list gives false.
     */
    public static boolean hasForegroundRequest() {
        Iterator<ILocationRequestInfo> it = RequestDataHolder.instance.highPowerRequests.iterator();
        while (it.hasNext()) {
            if (it.next().isForeground()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A delayed stop can still be cancelled by reevaluate before it runs; an immediate one cannot.
     */
    public void requestStop(boolean delayed) {
        if (delayed) {
            FlpLog.info("SilentLogController_FLP", "MSG_STOP, delayed 10s");
            sendMessageDelayed(obtainMessage(MSG_STOP), STOP_DELAY_MS);
        } else {
            FlpLog.info("SilentLogController_FLP", "MSG_STOP, immediately");
            sendMessage(obtainMessage(MSG_STOP));
        }
    }

    /**
     * While disabled, no message is sent, so a log already started stays on until requestStop is
     * called directly.
     */
    public void reevaluate() {
        if (!this.enabled) {
            return;
        }
        FlpLog.info("SilentLogController_FLP", "issueTracker : " + this.issueTrackerOn + ", isEngine : " + this.engineOn + ", fg ut-app: " + hasForegroundRequest());
        if (this.issueTrackerOn && this.engineOn && hasForegroundRequest()) {
            // Removing the pending stop keeps a condition drop shorter than 10 s from ending the
            // log.
            removeMessages(MSG_STOP);
            FlpLog.info("SilentLogController_FLP", "MSG_START");
            sendMessage(obtainMessage(MSG_START));
        } else {
            requestStop(true);
        }
    }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        int mMessageWhat = message.what;
        Context local = this.context;
        if (mMessageWhat == MSG_START) {
            // Skipped when already started, so repeated MSG_START messages do not rebroadcast.
            // Removing queued starts after sending avoids running them again.
            if (!this.started) {
                FlpLog.error("SilentLogController_FLP", "sending silent log start");
                Intent intent = new Intent("com.salab.issuetracker.intent.CONTROL_SILENT_GPS_LOG");
                intent.putExtra("profile", "gps");
                intent.putExtra("ONOFF", true);
                local.sendBroadcast(intent);
                removeMessages(MSG_START);
                this.started = true;
            }
        } else if (mMessageWhat == MSG_STOP && this.started) {
            FlpLog.error("SilentLogController_FLP", "sending silent log stop");
            Intent intent = new Intent("com.salab.issuetracker.intent.CONTROL_SILENT_GPS_LOG");
            intent.putExtra("profile", "gps");
            intent.putExtra("ONOFF", false);
            local.sendBroadcast(intent);
            removeMessages(MSG_STOP);
            this.started = false;
        }
    }
}
