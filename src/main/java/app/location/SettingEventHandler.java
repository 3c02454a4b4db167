/*
 * Handles setting, location-icon, provider-connection and XTRA-status messages on the given looper
 * and passes each one to the manager that owns that state. The managers are resolved through
 * ServiceLocator only the first time a message needs them. Each message is stamped once with
 * elapsedRealtime when it arrives, and that time is passed down as the event time. Every message
 * except 200 carries its payload as a Bundle in msg.obj, and a null bundle ends handling with no
 * effect.
 */
package app.location;

import app.filter.ConnectionState;

import common.Lazy;

import locationhelper.LocationHelper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.google.android.gms.location.internal.GmsLocationManagerService;
import com.sec.location.nsflp2.manager.EntryFilter;
import com.sec.location.nsflp2.manager.FrameworkManager;
import com.sec.location.nsflp2.manager.FusedRequestManager;
import com.sec.location.nsflp2.manager.LocationSource;
import com.sec.location.nsflp2.manager.SettingManager;

import location.flp.Enablement;
import location.flp.EnablementBuilder;
import location.flp.PollConfig;

import java.util.Arrays;

public final class SettingEventHandler extends Handler {
    /**
     * ServiceLocator kinds 0 to 4 read this field through the handler reference when a delegate is
     * first resolved.
     */
    public final Context context;
    /**
     * Each delegate is created once in the constructor, and its manager is fetched on the first
     * get().
     */
    public final Lazy gmsService$delegate;
    public final Lazy locFrameworkManager$delegate;
    public final Lazy sessionManager$delegate;
    public final Lazy settingManager$delegate;

    public SettingEventHandler(Context context, Looper looper) {
        super(looper);
        LocationHelper.checkNonNullParameter(context, "mAppContext");
        LocationHelper.checkNonNullParameter(looper, "looper");
        this.context = context;
        new ServiceLocator(this, 3);
        this.settingManager$delegate = LocationHelper.createLazy(new ServiceLocator(this, 4));
        this.gmsService$delegate = LocationHelper.createLazy(new ServiceLocator(this, 0));
        this.locFrameworkManager$delegate = LocationHelper.createLazy(new ServiceLocator(this, 2));
        this.sessionManager$delegate = LocationHelper.createLazy(new ServiceLocator(this, 1));
    }

    @Override // android.os.Handler
    public void handleMessage(Message msg) {
        LocationHelper.checkNonNullParameter(msg, "msg");
        // Taken before dispatch, so every manager called for one message sees the same time.
        long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
        switch (msg.what) {
            // The GMS service receives the raw message together with its arrival time.
            case 200:
                android.support.v4.media.session.FlpLog.debug("IncomingHandler, message from Google");
                ((GmsLocationManagerService) this.gmsService$delegate.get()).manageMsgForGoogle(elapsedRealtimeMillis, msg);
                return;
            // Only the assisted_gps_enabled and location_mode names are acted on. Any other name,
            // or a missing one, is ignored.
            case 201:
                Bundle bundle = (Bundle) msg.obj;
                if (bundle == null) {
                    return;
                }
                String name = bundle.getString("name");
                if (LocationHelper.equalsNullable("assisted_gps_enabled", name)) {
                    final SettingManager settingManager = (SettingManager) this.settingManager$delegate.get();
                    // Removing and re-sending message 3 restarts a 5-second timer, so a burst of
                    // changes yields one message 3 five seconds after the last change.
                    settingManager.removeMessages(3);
                    settingManager.sendEmptyMessageDelayed(3, 5000L);
                    final int uid = bundle.getInt("uid");
                    final int pid = bundle.getInt("pid");
                    final String value = bundle.getString("value");
                    // Only the value "1" counts as enabled. A null or any other value means
                    // disabled.
                    final boolean enabled = "1".equals(value);
                    String packageName = settingManager.onGetPackageName(uid, pid, null);
                    StringBuilder sb = new StringBuilder("assistedGpsChanged, packageName=");
                    sb.append(packageName);
                    sb.append(" / uid=");
                    sb.append(uid);
                    sb.append(" / pid=");
                    sb.append(pid);
                    sb.append(" / value=");
                    sb.append(value);
                    sb.append(" / enabled=");
                    sb.append(enabled);
                    android.support.v4.media.session.FlpLog.info("SettingManager_FLP", sb.toString());
                    // The network provider state is changed only when the resolved package name
                    // contains "com.google". Other callers are only logged.
                    if (packageName != null && packageName.contains("com.google")) {
                        // The static network-provider flag and the location setting update are
                        // changed together under the shared SettingManager lock.
                        synchronized (SettingManager.lock) {
                            String networkActivationStatus = SettingManager.withSign("network", enabled);
                            LocationSource.NETWORK_PROVIDER.enabled = enabled;
                            settingManager.updateLocationSetting(elapsedRealtimeMillis, packageName, 2, networkActivationStatus);
                        }
                        return;
                    }
                    return;
                }
                if (LocationHelper.equalsNullable("location_mode", name)) {
                    final SettingManager settingManager = (SettingManager) this.settingManager$delegate.get();
                    settingManager.removeMessages(3);
                    settingManager.sendEmptyMessageDelayed(3, 5000L);
                    final int uid = bundle.getInt("uid");
                    final int pid = bundle.getInt("pid");
                    final String value = bundle.getString("value");
                    final Throwable throwable = (Throwable) bundle.getSerializable("throwable");
                    // Any value other than "0" counts as enabled.
                    final boolean enabled = !String.valueOf(0).equals(value);
                    // Both the value and the throwable are required. When either is missing, the
                    // delivery is logged as unexpected and nothing is updated.
                    if (value != null && throwable != null) {
                        // If any stack frame passes both EntryFilter checks, the change is treated
                        // as coming from an API call and dropped without an update.
                        if (Arrays.stream(throwable.getStackTrace()).filter(new EntryFilter(15)).anyMatch(new EntryFilter(16))) {
                            android.support.v4.media.session.FlpLog.info("SettingManager_FLP", "locationModeChanged, Ignore mode change from API call");
                            return;
                        }
                        android.support.v4.media.session.FlpLog.warn("SettingManager_FLP", "locationModeChanged[" + enabled + "] uid=" + uid + ", pid=" + pid);
                        settingManager.updateLocationMode(elapsedRealtimeMillis, enabled, uid, pid, throwable);
                        return;
                    }
                    StringBuilder sb2 = new StringBuilder("locationModeChanged, unexpected delivered data from Setting, ");
                    sb2.append(value);
                    sb2.append(" / ");
                    sb2.append(throwable);
                    android.support.v4.media.session.FlpLog.error("SettingManager_FLP", sb2.toString());
                    return;
                }
                return;
            // Icon show and hide events update the setting manager's icon fields and are recorded
            // in its icon history.
            case 202:
                Bundle iconBundle = (Bundle) msg.obj;
                if (iconBundle == null) {
                    return;
                }
                SettingManager iconSettingManager = (SettingManager) this.settingManager$delegate.get();
                iconSettingManager.getClass();
                boolean iconShown = iconBundle.getBoolean("icon");
                PollConfig pollConfig = iconSettingManager.iconHistory;
                if (iconShown) {
                    // When only the item changed, the earlier enabled time is kept, so the log
                    // reports the icon as still floating rather than newly enabled.
                    if (!iconBundle.getBoolean("onlyItemChanged", false)) {
                        iconSettingManager.iconEnabledTime = elapsedRealtimeMillis;
                    }
                    iconSettingManager.iconPackageName = iconBundle.getString("activeAppOpPackageName");
                    iconSettingManager.iconUid = iconBundle.getInt("activeAppOpUid");
                    android.support.v4.media.session.FlpLog.info("SettingManager_FLP", "Location icon is " + (iconSettingManager.iconEnabledTime != elapsedRealtimeMillis ? "still floating" : "enabled") + " by " + iconSettingManager.iconPackageName + "(" + iconSettingManager.iconUid + ")");
                    EnablementBuilder enablementBuilder = new EnablementBuilder(elapsedRealtimeMillis);
                    String activePackageName = iconSettingManager.iconPackageName;
                    int activeUid = iconSettingManager.iconUid;
                    enablementBuilder.enabled = true;
                    enablementBuilder.packageName = activePackageName;
                    enablementBuilder.value = activeUid;
                    // Each icon event appends one Enablement to the history. A shown icon records
                    // its package and uid, with the uid stored in the value field.
                    pollConfig.defaults.add(new Enablement(enablementBuilder));
                    return;
                }
                android.support.v4.media.session.FlpLog.info("SettingManager_FLP", "Location icon is disabled");
                iconSettingManager.iconDisabledTime = elapsedRealtimeMillis;
                EnablementBuilder disabledBuilder = new EnablementBuilder(elapsedRealtimeMillis);
                disabledBuilder.enabled = false;
                pollConfig.defaults.add(new Enablement(disabledBuilder));
                return;
            // All three codes share one path that records a provider connection state by its tag.
            case 203:
            case 204:
            case 205:
                Bundle connectionBundle = (Bundle) msg.obj;
                if (connectionBundle == null) {
                    return;
                }
                FrameworkManager fusedLocationMonitor = (FrameworkManager) this.locFrameworkManager$delegate.get();
                fusedLocationMonitor.getClass();
                String tag = connectionBundle.getString("tag");
                // The tag is the map key, so a newer state for the same tag replaces the older
                // one.
                if (tag == null) {
                    return;
                }
                String componentName = connectionBundle.getString("componentName");
                String prevComponentName = connectionBundle.getString("prevComponentName");
                String providerPackageName = connectionBundle.getString("packageName");
                String prevPackageName = connectionBundle.getString("prevPackageName");
                int connectionCount = connectionBundle.getInt("connectionCount");
                int disconnectionCount = connectionBundle.getInt("disconnectionCount");
                long connectedTime = connectionBundle.getLong("connectedTime");
                long disconnectedTime = connectionBundle.getLong("disconnectedTime");
                ConnectionState connectionState = new ConnectionState(tag, componentName, prevComponentName, providerPackageName, prevPackageName, connectionCount, disconnectionCount, connectedTime, disconnectedTime, connectionBundle.getLong("bindingDiedTime"));
                android.support.v4.media.session.FlpLog.info("LocFrameworkMonitor_FLP", connectionState.toString());
                // The proxy map is updated under its own lock.
                synchronized (fusedLocationMonitor.providerProxies) {
                    fusedLocationMonitor.providerProxies.put(tag, connectionState);
                }
                // A duration of 3600 seconds or more is reported as ServiceReconnectionTimeout.
                // The component is named once when it is unchanged (two nulls count as equal), and
                // otherwise both names are given. With comp A, prev B, 2 disconnections at 5000
                // and a duration of 3700, the description is
                // prevComp=B:comp=A_dCount=2_dTime=5000_dDuration=3700.
                if (connectionState.getDurationSeconds() >= 3600) {
                    android.support.v4.media.session.FlpLog.error("LocFrameworkMonitor_FLP", "ServiceReconnectionTimeout detected!!, provider=" + tag + "/package=" + providerPackageName + "/duration=" + connectionState.getDurationSeconds());
                    StringBuilder detail = new StringBuilder();
                    if (LocationHelper.equalsNullable(componentName, prevComponentName)) {
                        detail.append(componentName);
                    } else {
                        detail.append("prevComp=" + prevComponentName + ":comp=" + componentName);
                    }
                    detail.append("_dCount=" + disconnectionCount + "_dTime=" + disconnectedTime + "_dDuration=" + connectionState.getDurationSeconds());
                    String description = detail.toString();
                    fusedLocationMonitor.onUpdateExceptionCatcher(elapsedRealtimeMillis, tag, "ServiceReconnectionTimeout", description, false);
                    return;
                }
                android.support.v4.media.session.FlpLog.debug("checkLocationProxyTimeout normal case, provider=" + tag + "/package=" + providerPackageName + "/duration=" + connectionState.getDurationSeconds());
                return;
            // Any other message code is ignored.
            default:
                return;
            // The XTRA status bundle goes to the session manager together with the arrival time.
            case 300:
                Bundle sessionBundle = (Bundle) msg.obj;
                if (sessionBundle == null) {
                    return;
                }
                ((FusedRequestManager) this.sessionManager$delegate.get()).handleXtraStatus(elapsedRealtimeMillis, sessionBundle);
                return;
        }
    }
}
