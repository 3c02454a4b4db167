/*
 * Turns system broadcasts into typed events and applies them to the shared manager state. The
 * constructor builds the receiver and lock, and initBindComplete starts a dedicated thread and
 * registers the receiver for the listed actions on that thread. Posted runnables carry events into
 * handleEvent, which picks a branch through NsflpEventSwitchMap, unpacks the first parameter and
 * calls the matching ManagerBase hook. Once boot has completed, every handled event also reaches
 * onAnyEventReceived. terminate undoes registration and stops the thread.
 */
package com.sec.location.nsflp2.manager;

import common.NotImplementedException;
import event.EventReceiver;
import event.EventType;
import event.ServiceLifecycle;
import locationhelper.LocationHelper;
import app.gnss.GnssStatusTask;
import app.gnss.StateUpdateRunnable;

import android.app.UiModeManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class FlpEventManager extends ManagerBase implements ServiceLifecycle {
    public static final int INITIAL_STATE;
    public final HandlerThread eventThread = new HandlerThread("EventProcessingThread_FLP");
    public final EventReceiver receiver;
    /**
     * Serialises the boot-completion check in handleEvent so the one-time boot initialisation
     * cannot run twice from concurrent calls.
     */
    public final Object lock;

    static {
        INITIAL_STATE = 0;
    }

    /**
     * Does not handle the event itself; it wraps the type and arguments in a StateUpdateRunnable
     * and hands it to post.
     */
    public final void postEvent(EventType eventType, Object... args) {
        post(new StateUpdateRunnable(this, eventType, args, 1));
    }

    public final void handleEvent(long rtcNow, EventType event, Object... params) {
        // A null event maps to -1 and throws, while a type with no entry in the map reads 0 and
        // takes the default branch. For example, ordinal 0 maps to 1, the screen-state branch.
        switch (event == null ? -1 : NsflpEventSwitchMap.SWITCH_MAP_EVENT_TYPE[event.ordinal()]) {
            case -1:
                throw new NotImplementedException("An operation is not implemented.");
            case 1: {
                Boolean bool = (Boolean) params[0];
                // A null parameter returns at once, so onAnyEventReceived is skipped for that
                // event as well.
                if (bool == null) {
                    return;
                }
                super.onScreenStateChanged(rtcNow, bool.booleanValue());
                break;
            }
            case 2:
                onScpmUpdated(rtcNow);
                break;
            case 3:
                onScpmClearData();
                break;
            case 4: {
                Boolean bool2 = (Boolean) params[0];
                if (bool2 == null) {
                    return;
                }
                boolean debugMode = bool2.booleanValue();
                // Boot initialisation runs only while bootCompleted is still false, so a repeated
                // boot event changes neither debugMode nor the initialisation.
                synchronized (this.lock) {
                    if (!LocationHelper.bootCompleted) {
                        LocationHelper.debugMode = debugMode;
                        super.initBootComplete(rtcNow);
                    }
                }
                break;
            }
            case 5:
            case 6: {
                Boolean bool3 = (Boolean) params[0];
                if (bool3 == null) {
                    return;
                }
                // 3 for car mode, 2 for desktop mode
                onUiModeChanged(rtcNow, onSetUiModeChanged(rtcNow, event == EventType.CAR_MODE ? 3 : 2, bool3.booleanValue()));
                break;
            }
            case 7: {
                Integer num = (Integer) params[0];
                if (num == null) {
                    return;
                }
                super.onUserSwitched(rtcNow, num.intValue());
                break;
            }
            case 8: {
                Boolean bool4 = (Boolean) params[0];
                if (bool4 == null) {
                    return;
                }
                onFlipFolderEventReceived(rtcNow, bool4.booleanValue());
                break;
            }
            case 9: {
                Boolean bool5 = (Boolean) params[0];
                if (bool5 == null) {
                    return;
                }
                onIssueTrackerEnabled(rtcNow, bool5.booleanValue());
                break;
            }
            case 10: {
                BaseBundle bundle = (Bundle) params[0];
                if (bundle == null) {
                    return;
                }
                // If the bundle has no "sec_plug_type" entry, -1 is passed as the plug type.
                super.onBatteryStateChanged(rtcNow, bundle.getInt("sec_plug_type", -1));
                break;
            }
            default:
                break;
        }
        // This runs after every branch that does not return early, including the default branch.
        if (LocationHelper.bootCompleted) {
            super.onAnyEventReceived(rtcNow);
        }
    }

    public final void requestRefresh() {
        post(new RefreshRunnable());
    }

    public final void postGnssStopControllerEnabled(boolean enabled) {
        post(new GnssStatusTask(this, enabled, 1));
    }

    public FlpEventManager(Context context, Looper looper) {
        super(context, looper);
        LocationHelper.checkNonNullParameter(context, "context");
        LocationHelper.checkNonNullParameter(looper, "looper");
        this.receiver = new EventReceiver(this);
        this.lock = new Object();
    }

    @Override
    public final void initBindComplete(long rtcNow) {
        // The thread must be started before getLooper is called below, because a HandlerThread
        // that is not running has no looper to give.
        this.eventThread.start();
        Context context = this.mAppContext;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.BOOT_COMPLETED");
        intentFilter.addAction("com.samsung.intent.action.LAZY_BOOT_COMPLETE");
        intentFilter.addAction("com.samsung.android.scpm.policy.UPDATE.NSFLP_DEFAULT");
        intentFilter.addAction("com.samsung.android.scpm.policy.CLEAR_DATA");
        intentFilter.addAction("com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT");
        intentFilter.addAction(UiModeManager.ACTION_ENTER_CAR_MODE);
        intentFilter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
        intentFilter.addAction(com.samsung.android.SemExtras.ACTION_ENTER_DESKTOP_MODE);
        intentFilter.addAction(com.samsung.android.SemExtras.ACTION_EXIT_DESKTOP_MODE);
        intentFilter.addAction("com.samsung.intent.action.TEST_NSFLP");
        intentFilter.addAction("com.samsung.intent.action.TEST_NSFLP2");
        intentFilter.addAction("com.samsung.intent.action.TEST_NSFLP3");
        intentFilter.addAction("com.samsung.intent.action.TRUST_AREA_RESULT");
        intentFilter.addAction("com.samsung.flipfolder.OPEN");
        intentFilter.addAction("android.intent.action.USER_SWITCHED");
        intentFilter.addAction("com.sec.android.ISSUE_TRACKER_ONOFF");
        intentFilter.addAction("com.samsung.intent.action.GNSS_STOP_CONTROLLER_ENABLE");
        intentFilter.addAction("com.samsung.intent.action.GNSS_STOP_CONTROLLER_DISABLE");
        Handler handler = new Handler(this.eventThread.getLooper());
        // flag 2: receiver is exported
        context.registerReceiver(this.receiver, intentFilter, null, handler, 2);
    }

    @Override
    public final void terminate(long rtcNow) {
        // Unregistering comes before quit so that no broadcast is dispatched to a handler whose
        // looper has stopped.
        this.mAppContext.unregisterReceiver(this.receiver);
        this.eventThread.quit();
    }
}
