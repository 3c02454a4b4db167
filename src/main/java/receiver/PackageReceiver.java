/*
 * Handles package added and removed broadcasts once the service has started, keeping the
 * PackageInfoManager's package caches in step. A removal drops cached entries for the package's
 * uids along with its version and permission records, and clears the issue-tracker flag when that
 * package goes. An addition loads the package's permissions and records its permission level.
 * Broadcasts without an action, data URI or extras are ignored, as are all other actions.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.session.FlpLog;

import app.control.ListenerIdPredicate;
import app.filter.MappingFunction;
import app.brimevia.model.StatusSingleton;

import com.sec.location.nsflp2.manager.CacheRemovalConsumer;
import com.sec.location.nsflp2.manager.PackageInfoManager;

import locationhelper.LocationHelper;

public final class PackageReceiver extends BroadcastReceiver {
    /**
     * Held as LifecycleCallbacks but cast to PackageInfoManager when a broadcast is handled, so
     * any other implementation throws ClassCastException there.
     */
    public final LifecycleCallbacks manager;

    public PackageReceiver(LifecycleCallbacks callbacks) {
        super();
        FlpLog.debug("Constructor");
        this.manager = callbacks;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before the service is bound are dropped, not queued.
        if (!StatusSingleton.INSTANCE.started) {
            FlpLog.error("PackageObserver_FLP", "NSMonitorService is not still bind, so return");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        Uri data = intent.getData();
        if (data == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // Defaults to 0 when the extra is absent; the uid is only logged.
        int uid_ = extras.getInt("android.intent.extra.UID", 0);
        // Package broadcasts carry a package: URI, so the scheme-specific part is the package
        // name.
        String packageName = data.getSchemeSpecificPart();
        StringBuilder sb = new StringBuilder();
        sb.append("onReceive, action = ");
        sb.append(action);
        sb.append(", uid = ");
        sb.append(uid_);
        sb.append(", packageName = ");
        sb.append(packageName);
        FlpLog.debug(sb.toString());

        if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
            extras.putString("package_name", packageName);
            PackageInfoManager manager_ = (PackageInfoManager) manager;
            if (manager_ != null) {
                FlpLog.info("PackageInfoManager_FLP", "action : ACTION_PACKAGE_REMOVED, packageName = " + packageName);
                if (packageName.equals("UNKNOWN")) {
                    FlpLog.warn("PackageInfoManager_FLP", "Failed to get the packageName from bundle");
                } else {
                    if ("com.salab.issuetracker".equals(packageName)) {
                        FlpLog.info("PackageInfoManager_FLP", "Removed IT");
                        LocationHelper.issueTrackerInstalled = false;
                        manager_.onIssueTrackerRemoved();
                    }
                    // One timestamp is shared by every cache removal made for this broadcast.
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // uidToPackage entries that match the package under ListenerIdPredicate kind 7
                    // are mapped to their Integer keys by MappingFunction kind 25. Each key then
                    // goes, with the package name and timestamp, to CacheRemovalConsumer.
                    manager_.uidToPackage.entrySet().stream().filter(
                        new ListenerIdPredicate(packageName, 7)
                    ).map(
                        new MappingFunction(25)
                    ).forEach(
                        new CacheRemovalConsumer(manager_, packageName, elapsedRealtime)
                    );
                    manager_.packageVersions.remove(packageName);
                    manager_.packagePermissions.remove(packageName);
                }
            }
        } else if (action.equals("android.intent.action.PACKAGE_ADDED")) {
            PackageInfoManager manager_ = (PackageInfoManager) manager;
            if (manager_ != null) {
                FlpLog.info("PackageInfoManager_FLP", "action : ACTION_PACKAGE_ADDED, packageName = " + packageName);
                if ("com.salab.issuetracker".equals(packageName)) {
                    FlpLog.info("PackageInfoManager_FLP", "Added IT");
                    LocationHelper.issueTrackerInstalled = true;
                }
                try {
                    // GET_PERMISSIONS includes the requested permissions in the result. The lookup
                    // throws NameNotFoundException if the package is no longer installed, and that
                    // is caught below.
                    PackageInfo packageInfo = manager_.context.getPackageManager().getPackageInfo(
                        packageName, 
                        PackageManager.GET_PERMISSIONS
                    );
                    // The permission level is stored only when cachePackageInfo reports success.
                    if (packageInfo != null && manager_.cachePackageInfo(packageInfo)) {
                        manager_.packagePermissions.put(
                            packageName, 
                            manager_.getPermissionLevel(packageName)
                        );
                        FlpLog.info(
                            "PackageInfoManager_FLP", 
                            "handled onPackageAdded for " + 
                                packageName + 
                                "(" + manager_.packagePermissions.get(packageName) + ")"
                        );
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    FlpLog.error("PackageInfoManager_FLP", "failed to managePackageAdded due to " + e);
                }
            }
        }
    }
}
