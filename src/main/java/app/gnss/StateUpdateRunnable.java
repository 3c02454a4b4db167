/*
 * Carries one queued message as three untyped slots plus a kind, and decodes them in run. For kind
 * 0 it maps the STATE_TYPE through LocationStateMap's table to a code. It then sends the bundle to
 * the request, setting, framework, network, engine or assert handling of the service. Managers
 * come either from the owner's locationTracker, through its getters and lazies, or from the
 * service-wide registry keyed by LogCategory. Every handler gets the same now, taken when the task
 * runs.
 */
package app.gnss;

import app.brimevia.model.LogCategory;
import app.control.RequestDataHolder;
import app.location.LocationStateMap;
import app.location.ManagerRegistry;
import event.EventType;
import locationhelper.LocationHelper;

import android.location.LocationConstants.STATE_TYPE;
import android.os.Bundle;
import android.os.SystemClock;

import com.android.server.location.nsflp.ILocationRequestInfo;
import com.android.server.location.nsflp.LocationRequestInfo;
import com.sec.location.nsflp2.manager.ApiUsageManager;
import com.sec.location.nsflp2.manager.AssertManager;
import com.sec.location.nsflp2.manager.FlpEventManager;
import com.sec.location.nsflp2.manager.FrameworkManager;
import com.sec.location.nsflp2.manager.FusedRequestManager;
import com.sec.location.nsflp2.manager.ManagerBase;
import com.sec.location.nsflp2.manager.NetworkManager;
import com.sec.location.nsflp2.manager.NonFrameworkManager;
import com.sec.location.nsflp2.manager.PackageInfoManager;

import gnss.motion.StopController;

/**
 * Kind 0 runs one framework state report (STATE_TYPE, GnssLocationManager, Bundle) on the binder's
 * looper and hands it to the manager that handles that state. Any other kind runs one broadcast
 * event (FlpEventManager, EventType, Object[]) through FlpEventManager.handleEvent.
 */
public final class StateUpdateRunnable implements Runnable {
    /**
     * What first, second and third hold depends on kind; the casts in run show the expected types,
     * and a mismatched pairing throws ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public StateUpdateRunnable(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The timestamp is taken when the task runs, not when it was posted.
        long now = SystemClock.elapsedRealtime();
        if (this.kind != 0) {
            ((FlpEventManager) this.first).handleEvent(now, (EventType) this.second, (Object[]) this.third);
            return;
        }
        STATE_TYPE stateType = (STATE_TYPE) this.first;
        GnssLocationManager owner = (GnssLocationManager) this.second;
        Bundle bundle = (Bundle) this.third;
        LocationHelper.checkNonNullParameter(owner, "this$0");
        ManagerRegistry tracker = owner.locationTracker;
        // The other managers are reached through the shared registry of the service.
        com.sec.location.nsflp2.manager.ManagerRegistry registry = com.sec.location.nsflp2.manager.ManagerRegistry.provider.getManager(owner.context);
        // Codes not handled below, such as 3, 10, 26 and 35, reach default and are dropped.
        int code = LocationStateMap.$SwitchMap$android$location$LocationConstants$STATE_TYPE[stateType.ordinal()];
        // Only the connection report carries no data; every other handled state needs its bundle.
        if (bundle == null && code != 22) {
            return;
        }
        switch (code) {
            case 1: {
                // The Parcelable comes from the service's classes, so its class loader is set
                // before getParcelable unpacks it.
                bundle.setClassLoader(LocationRequestInfo.class.getClassLoader());
                ILocationRequestInfo info = (ILocationRequestInfo) bundle.getParcelable("requestInfo");
                if (info == null) {
                    return;
                }
                // Adding and removing requests both change the request data under
                // RequestDataHolder's shared lock, which is what the Locked handlers expect.
                synchronized (RequestDataHolder.instance.lock) {
                    tracker.getRequestManager().onRequestLocationUpdatesLocked(now, info);
                }
                return;
            }
            case 2:
                synchronized (RequestDataHolder.instance.lock) {
                    // A missing "procState" reads as -1 and a missing "hasLocationCapability" as
                    // false.
                    tracker.getRequestManager().onRemoveUpdateLocked(now, bundle.getString("packageName"), bundle.getString("listenerid"),
                            bundle.getInt("requester"), bundle.getInt("procState", -1), bundle.getBoolean("hasLocationCapability", false));
                }
                return;
            case 4:
                tracker.getRequestManager().handleAllowedChange(now, bundle);
                return;
            case 5:
                tracker.getRequestManager().onForegroundModeChanged(now, bundle.getInt("uid"), bundle.getBoolean("foreground"));
                return;
            case 6:
                ((PackageInfoManager) tracker.packageLazy.get()).updatePermissionForUid(bundle.getInt("uid"), now);
                return;
            case 7:
            case 8:
            case 9:
                // The three data-listener states share one handler, which is given stateType to
                // tell them apart.
                tracker.getRequestManager().handleDataListenerMessage(now, bundle, stateType);
                return;
            case 11:
                ((NonFrameworkManager) registry.getManager(LogCategory.NON_FRAMEWORK)).onNfwNotification(now, bundle);
                return;
            case 12:
                ((FusedRequestManager) registry.getManager(LogCategory.SESSION)).handleXtraStatus(now, bundle);
                return;
            case 13:
                ((FrameworkManager) tracker.frameworkLazy.get()).updateEngineInterval(bundle.getInt("interval"), now);
                return;
            case 14: {
                FrameworkManager frameworkManager = (FrameworkManager) tracker.frameworkLazy.get();
                // A bundle without "navigating" reads as false and stops navigation; the stop path
                // ignores "operationMode" and "interval".
                if (bundle.getBoolean("navigating")) {
                    frameworkManager.startNavigating(now, bundle.getInt("operationMode"), bundle.getInt("interval"));
                } else {
                    frameworkManager.stopNavigating(now);
                }
                return;
            }
            case 15:
                ((FrameworkManager) tracker.frameworkLazy.get()).onMockProviderChanged(now, bundle.getString("provider"),
                        bundle.getString("packageName"), bundle.getBoolean("enabled"));
                return;
            case 16: {
                // The command log keeps the 1-based command code; the dump prints it 0-based.
                String command = bundle.getString("command");
                // "force_psds_injection" and "force_xtra_injection" both map to 3. Unknown
                // commands give 0 and are not recorded, and a missing package name is recorded as
                // "UNKNOWN".
                int commandCode = "delete_aiding_data".equals(command) ? 1 : "force_time_injection".equals(command) ? 2
                        : ("force_psds_injection".equals(command) || "force_xtra_injection".equals(command)) ? 3 : 0;
                if (commandCode != 0) {
                    ((ApiUsageManager) tracker.apiUsageLazy.get()).commandLog.record(commandCode, bundle.getString("packageName", "UNKNOWN"), now);
                }
                return;
            }
            case 17:
            case 18:
                // Foreground service notices are taken only while the notification listener is
                // connected.
                tracker.getRequestManager().connected = code == 17;
                return;
            case 19:
            case 20:
                // Both notices go to one handler, with true for 19 and false for 20.
                tracker.getRequestManager().onForegroundServiceNotice(now, bundle, code == 19);
                return;
            case 21:
                tracker.getRequestManager().syncActiveRequests(now, bundle);
                return;
            case 22:
                // The framework is bound: every manager registers its receivers and listeners.
                for (LogCategory category : LogCategory.values()) {
                    ManagerBase manager = (ManagerBase) registry.managers.get(category);
                    if (manager != null) {
                        manager.initBindComplete(now);
                    }
                }
                return;
            case 23:
                tracker.getSettingManager().recordSettings(3, now);
                return;
            case 24:
                ((NetworkManager) registry.getManager(LogCategory.NETWORK)).updateServiceState(now, bundle.getInt("state"), bundle.getBoolean("registered"),
                        bundle.getBoolean("nrAvailable"), bundle.getInt("radioTechnology"), bundle.getInt("channel"));
                return;
            case 25:
                ((NetworkManager) registry.getManager(LogCategory.NETWORK)).updateSimState(now, bundle.getBoolean("loaded"));
                return;
            case 27:
                tracker.getSettingManager().recordSettingsIgnored(now, bundle.getString("packageName"), bundle.getString("provider"), bundle.getBoolean("ignored"));
                return;
            case 28:
                tracker.getSettingManager().recordLocationPowerSave(now, bundle.getBoolean("enabled"));
                return;
            case 29:
                tracker.getSettingManager().recordDeviceStationary(now, bundle.getBoolean("stationary"));
                return;
            case 30:
                tracker.getSettingManager().recordDeviceIdle(now, bundle.getBoolean("idle"));
                return;
            case 31:
                // currentEngine is read when the task runs, so activity goes to whichever
                // StopController is current at that moment.
                tracker.getGnssEngine().currentEngine.onActivity(now, bundle);
                return;
            case 32:
                tracker.getGnssEngine().currentEngine.onActivityError(now, bundle.getString("errorCode"));
                return;
            case 33:
                tracker.getGnssEngine().switchAlgorithm(bundle);
                return;
            case 34: {
                StopController stopController = tracker.getGnssEngine().currentEngine;
                // A missing "available" key counts as available, and the stop check runs at once
                // with the new flag.
                stopController.available = bundle.getBoolean("available", true);
                stopController.checkGpsStop(now);
                return;
            }
            case 36:
                ((AssertManager) tracker.assertLazy.get()).onCpCrashReported(now, bundle.getString("message"));
                return;
            default:
                return;
        }
    }
}
