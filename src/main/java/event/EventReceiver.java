/*
 * Turns system and vendor broadcasts into events for the service: each recognised intent action is
 * logged, its extras are read into an argument array, and the result is posted through the manager
 * as an EventType with those arguments. A switch handles most actions, and car-mode and
 * desktop-mode actions are checked afterwards in a separate if-chain because they are not cases of
 * the switch. Two groups of actions go to dedicated manager calls instead of postEvent. Actions
 * matching nothing only produce the start and finish log lines.
 */
package event;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.FlpLog;

import com.sec.location.nsflp2.manager.FlpEventManager;

import app.brimevia.model.DeviceStatus;

public final class EventReceiver extends BroadcastReceiver {
    /**
     * The lifecycle object every event is posted to; each use casts it to FlpEventManager, so it
     * must be one.
     */
    public final ServiceLifecycle manager;

    public EventReceiver(ServiceLifecycle manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        FlpLog.info("onReceive called, action = " + action);
        // An intent without an action cannot be routed, so it is logged as an error and dropped
        // before the switch, which would otherwise throw on a null string.
        if (action == null) {
            FlpLog.error("EventReceiver_FLP", "No action data in delivered intent");
            return;
        }
        // Shared by the on/off pairs below: both screen actions post SCREEN and both boot actions
        // post BOOT_COMPLETED, differing only in their Boolean argument.
        EventType screenEvent = EventType.SCREEN;
        EventType bootEvent = EventType.BOOT_COMPLETED;
        ServiceLifecycle manager = this.manager;
        switch (action) {
            case "com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT":
                FlpLog.warn("EventReceiver_FLP", "BroadcastReceiver, SEC_BATTERY_EVENT");
                Bundle extras = intent.getExtras();
                // The whole extras bundle is passed on unparsed; a battery broadcast with no
                // extras posts nothing.
                if (extras != null) {
                    EventType eventType = EventType.BATTERY_CHANGED;
                    Object[] args = new Object[]{extras};
                    ((FlpEventManager) manager).postEvent(eventType, args);
                }
                break;
            case "com.samsung.intent.action.TEST_NSFLP":
            case "com.samsung.intent.action.TEST_NSFLP2":
            case "com.samsung.intent.action.TEST_NSFLP3":
                FlpLog.info("EventReceiver_FLP", "BroadcastReceiver : TEST_NSFLP[" + action + "]");
                ((FlpEventManager) manager).requestRefresh();
                break;
            case Intent.ACTION_SCREEN_OFF :
                FlpLog.info("EventReceiver_FLP", "BroadcastReceiver : ACTION_SCREEN_OFF");
                // args is declared in this case, but because the switch block is one scope, later
                // cases reuse it by assignment alone.
                Object[] args = {Boolean.FALSE};
                ((FlpEventManager) manager).postEvent(screenEvent, args);
                break;
            case Intent.ACTION_SCREEN_ON:
                FlpLog.info("EventReceiver_FLP", "BroadcastReceiver : ACTION_SCREEN_ON");
                args = new Object[]{Boolean.TRUE};
                ((FlpEventManager) manager).postEvent(screenEvent, args);
                break;
            case "android.intent.action.USER_SWITCHED":
                FlpLog.info("EventReceiver_FLP", "BroadcastReceiver, INTENT_ACTION_USER_CHANGED");
                int currentUserId = DeviceStatus.getInstance().getUserId();
                int newUserId = intent.getIntExtra("android.intent.extra.user_handle", 0);
                // Only a real change is posted; a missing user_handle extra reads as 0, so with
                // current user 0 nothing is sent, while current user 10 and no extra posts
                // USER_SWITCHED with 0.
                if (currentUserId != newUserId) {
                    FlpLog.warn("EventReceiver_FLP", "User is changed from " + currentUserId + " to " + newUserId);
                    EventType eventType = EventType.USER_SWITCHED;
                    args = new Object[]{Integer.valueOf(newUserId)};
                    ((FlpEventManager) manager).postEvent(eventType, args);
                }
                break;
            case "android.intent.action.BOOT_COMPLETED":
                FlpLog.info("EventReceiver_FLP", "BroadcastReceiver : BOOT_COMPLETED");
                // The normal boot completion posts false and the lazy one posts true under the
                // same event type.
                args = new Object[]{Boolean.FALSE};
                ((FlpEventManager) manager).postEvent(bootEvent, args);
                break;
            case "com.samsung.intent.action.LAZY_BOOT_COMPLETE":
                FlpLog.info("EventReceiver_FLP", "BroadcastReceiver : LAZY_BOOT_COMPLETE");
                args = new Object[]{Boolean.TRUE};
                ((FlpEventManager) manager).postEvent(bootEvent, args);
                break;
            case "com.samsung.flipfolder.OPEN":
                args = new Object[1];
                // An intent without flipOpen is treated as closed.
                boolean flipOpen = intent.getBooleanExtra("flipOpen", false);
                FlpLog.info("EventReceiver_FLP", "BroadcastReceiver, FolderOpen=" + flipOpen);
                EventType eventType = EventType.FLIP_FOLDER;
                args[0] = flipOpen;
                ((FlpEventManager) manager).postEvent(eventType, args);
                break;
            case "com.sec.android.ISSUE_TRACKER_ONOFF":
                FlpLog.info("EventReceiver_FLP", "BroadcastReceiver, ISSUE_TRACKER_ONOFF_INTENT");
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    args = new Object[1];
                    // A missing ONOFF key reads as false; a broadcast without any extras is
                    // ignored.
                    boolean onoff = bundle.getBoolean("ONOFF", false);
                    eventType = EventType.ISSUE_TRACKER_CHANGED;
                    args[0] = onoff;
                    ((FlpEventManager) manager).postEvent(eventType, args);
                }
                break;
            case "com.samsung.intent.action.GNSS_STOP_CONTROLLER_ENABLE":
            case "com.samsung.intent.action.GNSS_STOP_CONTROLLER_DISABLE":
                FlpLog.info("EventReceiver_FLP", "BroadcastReceiver, INTENT_ACTION_GNSS_STOP_CONTROLLER[" + action + "]");
                // Both actions share this case; only the ENABLE action yields true, so DISABLE
                // passes false.
                boolean enable = "com.samsung.intent.action.GNSS_STOP_CONTROLLER_ENABLE".equals(action);
                ((FlpEventManager) manager).postGnssStopControllerEnabled(enable);
                break;
            case "com.samsung.android.scpm.policy.CLEAR_DATA":
                FlpLog.error("EventReceiver_FLP", "BroadcastReceiver : scpm_clear_data");
                eventType = EventType.SCPM_CLEAR_DATA;
                // The SCPM events carry no data, so an empty argument array is posted.
                args = new Object[0];
                ((FlpEventManager) manager).postEvent(eventType, args);
                break;
            case "com.samsung.android.scpm.policy.UPDATE.NSFLP_DEFAULT":
                FlpLog.info("EventReceiver_FLP", "BroadcastReceiver : scpm_update_nsflp");
                eventType = EventType.UPDATE_FROM_SCPM_SERVER;
                args = new Object[0];
                ((FlpEventManager) manager).postEvent(eventType, args);
                break;
        }
        // These actions match no switch case, so they reach this chain after passing through the
        // switch untouched; enter posts true and exit posts false.
        if (action.equals(UiModeManager.ACTION_ENTER_CAR_MODE)) {
            FlpLog.info("EventReceiver_FLP", "BroadcastReceiver, ENTER_CAR_MODE_INTENT");
            EventType eventType = EventType.CAR_MODE;
            Object[] args = new Object[]{Boolean.TRUE};
            ((FlpEventManager) manager).postEvent(eventType, args);
        } else if (action.equals(UiModeManager.ACTION_EXIT_CAR_MODE)) {
            FlpLog.info("EventReceiver_FLP", "BroadcastReceiver, EXIT_CAR_MODE_INTENT");
            EventType eventType = EventType.CAR_MODE;
            Object[] args = new Object[]{Boolean.FALSE};
            ((FlpEventManager) manager).postEvent(eventType, args);
        } else {
            // Desktop mode is only checked once both car-mode actions have been ruled out.
            if (action.equals(com.samsung.android.SemExtras.ACTION_ENTER_DESKTOP_MODE)) {
                FlpLog.info("EventReceiver_FLP", "BroadcastReceiver, ENTER_DEX_INTENT");
                EventType eventType = EventType.DEX_MODE;
                Object[] args = new Object[]{Boolean.TRUE};
                ((FlpEventManager) manager).postEvent(eventType, args);
            } else if (action.equals(com.samsung.android.SemExtras.ACTION_EXIT_DESKTOP_MODE)) {
                FlpLog.info("EventReceiver_FLP", "BroadcastReceiver, EXIT_DEX_INTENT");
                EventType eventType = EventType.DEX_MODE;
                Object[] args = new Object[]{Boolean.FALSE};
                ((FlpEventManager) manager).postEvent(eventType, args);
            }
        }
        FlpLog.info("EventReceiver_FLP", "BroadcastReceiver finished");
    }
}
