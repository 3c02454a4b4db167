/*
 * Keeps per-package and per-uid caches for location-related apps and keeps them current through
 * the manager lifecycle. At boot completion, the installed packages are fetched with their
 * requested permissions and passed to PackageInfoCacheConsumer. cachePackageInfo records the
 * version, the uid-to-package mapping and the per-uid package count, but only for packages that
 * request a location permission. At bind completion, it registers for package add and remove
 * broadcasts and a process-death listener, and sets debug logging from whether the issue tracker
 * is installed. Permission changes re-read a package's level and pass it to the base
 * onPermissionChanged, and terminate releases whatever bind completion registered.
 */
package com.sec.location.nsflp2.manager;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.media.session.FlpLog;

import app.filter.RequestFilter;
import locationhelper.LocationHelper;
import flp.state.FilterPredicate;
import receiver.LifecycleCallbacks;
import receiver.LocationManagerCallbacks;
import receiver.PackageReceiver;
import receiver.ProcessDeathListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class PackageInfoManager extends ManagerBase implements LifecycleCallbacks, LocationManagerCallbacks {
    public final ActivityManager activityManager;
    public final AppOpsManager appOps;
    public final Context context;
    /**
     * This is the set given to the requested-permission check in cachePackageInfo; a package with
     * none of its requested permissions matching is not cached.
     */
    public final HashSet locationPermissions = new HashSet(Arrays.asList("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"));
    public final ConcurrentHashMap processNamesByPid = new ConcurrentHashMap();
    /**
     * Maps uid to Boolean; the entry is dropped together with the rest of the uid's cache when a
     * package on that uid is removed.
     */
    public final ConcurrentHashMap foregroundByUid = new ConcurrentHashMap();
    /**
     * Maps uid to package name. A shared uid keeps only the last package cached for it, and a
     * missing entry makes updatePermissionForUid ignore the uid.
     */
    public final ConcurrentHashMap uidToPackage = new ConcurrentHashMap();
    /**
     * Maps package name to version name; it is filled by cachePackageInfo and lazily by
     * getPackageVersion.
     */
    public final ConcurrentHashMap packageVersions = new ConcurrentHashMap();
    /**
     * Maps uid to the number of packages sharing it; the count is decremented when a package is
     * removed and the entry is dropped at 0.
     */
    public final ConcurrentHashMap uidPackageCount = new ConcurrentHashMap();
    /**
     * Maps package name to the last level from getPermissionLevel.
     */
    public final ConcurrentHashMap packagePermissions = new ConcurrentHashMap();
    /**
     * Both listeners are set in initBindComplete and cleared in terminate; null means not
     * registered.
     */
    public PackageReceiver packageReceiver = null;
    public ProcessDeathListener processListener = null;

    public PackageInfoManager(Context ctx, Looper looper) {
        super(ctx, looper);
        FlpLog.debug("constructor");
        this.context = ctx;
        this.appOps = (AppOpsManager) ctx.getSystemService("appops");
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService("activity");
        this.activityManager = activityManager;
        // uid 5013 is always marked as enabled
        this.foregroundByUid.put(5013, Boolean.TRUE);
    }

    @Override
    public final void initBootComplete(long timestamp) {
        PackageManager pm = this.context.getPackageManager();
        // Flag 4096 is PackageManager.GET_PERMISSIONS, so requestedPermissions is populated for
        // cachePackageInfo.
        List<PackageInfo> allPackageList = pm.getInstalledPackages(4096);
        FlpLog.info("PackageInfoManager_FLP", "initializeUidAndVersionCache, allPackageList=" + allPackageList.size());
        allPackageList.forEach(new PackageInfoCacheConsumer(this, 0));
        allPackageList.stream().filter(new RequestFilter(29)).filter(new FilterPredicate(3, this)).forEach(new PackageInfoCacheConsumer(this, 1));
    }

    @Override
    public final void initBindComplete(long timestamp) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        intentFilter.addDataScheme("package");
        PackageReceiver packageReceiver = new PackageReceiver(this);
        this.packageReceiver = packageReceiver;
        // Broadcasts are handled on this manager as the scheduler Handler; flag 2 is
        // Context.RECEIVER_EXPORTED.
        this.context.registerReceiver(packageReceiver, intentFilter, null, this, 2);
        ProcessDeathListener processDeathListener = new ProcessDeathListener(this);
        this.processListener = processDeathListener;
        com.samsung.android.SemExtras.registerProcessListener(this.activityManager, processDeathListener);
        PackageManager packageManager = this.context.getPackageManager();
        boolean isIssueTrakerInstalled = false;
        // A missing package throws NameNotFoundException, which simply leaves the flag false.
        try {
            PackageInfo pi = packageManager.getPackageInfo("com.salab.issuetracker", 0);
            if (pi != null) {
                isIssueTrakerInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        FlpLog.info("PackageInfoManager_FLP", "Installed IT : " + isIssueTrakerInstalled);
        LocationHelper.setDebugLogging(isIssueTrakerInstalled);
        LocationHelper.issueTrackerInstalled = isIssueTrakerInstalled;
    }

    public final void updatePermissionForUid(int uid, long reason) {
        String packageName;
        FlpLog.info("PackageInfoManager_FLP", "onPermissionsChanged, uid = " + uid);
        ConcurrentHashMap concurrentHashMap = this.uidToPackage;
        // A uid that was never cached, or was already purged, maps to UNKNOWN, and the update is
        // skipped without notifying the base class.
        if (concurrentHashMap.get(Integer.valueOf(uid)) == null) {
            packageName = "UNKNOWN";
        } else {
            packageName = (String) concurrentHashMap.get(Integer.valueOf(uid));
        }
        if ("UNKNOWN".equals(packageName)) {
            return;
        }
        int permissionLevel = getPermissionLevel(packageName);
        FlpLog.info("PackageInfoManager_FLP", "updatePermission, " + packageName + " to " + permissionLevel);
        // The level is cached before the base onPermissionChanged runs.
        this.packagePermissions.put(packageName, Integer.valueOf(permissionLevel));
        super.onPermissionChanged(reason, uid, permissionLevel);
    }

    // Returns the class of the first stack frame outside the location framework and the JDK
    public static String findCallerClass(Throwable e, Boolean isCaller) {
        List<StackTraceElement> list = new ArrayList<>(Arrays.asList(e.getStackTrace()));
        // When isCaller is false, the frames are reversed, so the search starts from the outermost
        // frame instead of the most recent one.
        if (!isCaller.booleanValue()) {
            Collections.reverse(list);
        }
        for (StackTraceElement element : list) {
            String frame = element.toString();
            // A frame under this first prefix ends the search with the fixed label slocation,
            // before the skip list is checked.
            if (frame.startsWith("com.samsung.android.location")) {
                return "slocation";
            }
            // Frames under the listed framework, android.os and java prefixes are skipped, and in
            // caller mode frames containing Unknown Source are skipped too. For frames
            // LocationManager, then an app class, the app class name is returned.
            if (!frame.startsWith("android.location.LocationManager") && !frame.startsWith("com.android.server.location.listeners.RemovableListenerRegistration") && !frame.startsWith("com.android.server.location.nsflp.NSLocationProviderHelper") && !frame.startsWith("com.android.server.location.provider.LocationProviderManager") && !frame.startsWith("com.android.server.location.listeners.ListenerMultiplexer") && !frame.startsWith("com.android.server.location.LocationManagerService") && !frame.startsWith("android.location.ILocationManager") && !frame.startsWith("android.os") && !frame.startsWith("java") && (!isCaller.booleanValue() || !frame.contains("Unknown Source"))) {
                return element.getClassName();
            }
        }
        // If no frame qualifies, including for an empty trace, the result is UNKNOWN.
        return "UNKNOWN";
    }

    // -1: targets an SDK below 23, 2: fine, 1: coarse, 0: no location permission
    public final int getPermissionLevel(String packageName) {
        PackageManager pm = this.context.getPackageManager();
        try {
            // Flag 128 is GET_META_DATA. A failed lookup is only logged, and the check falls
            // through to the runtime permission checks.
            PackageInfo pi = pm.getPackageInfo(packageName, 128);
            if (pi != null && pi.applicationInfo != null && pi.applicationInfo.targetSdkVersion < 23) {
                return -1;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int fine = pm.checkPermission("android.permission.ACCESS_FINE_LOCATION", packageName);
        // 0 is PackageManager.PERMISSION_GRANTED, and fine wins over coarse when both are granted.
        if (fine == 0) {
            return 2;
        }
        int coarse = pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", packageName);
        if (coarse == 0) {
            return 1;
        }
        return 0;
    }

    public final String getPackageVersion(String packageName) {
        ConcurrentHashMap concurrentHashMap = this.packageVersions;
        if (concurrentHashMap.get(packageName) != null) {
            return (String) concurrentHashMap.get(packageName);
        }
        // For system packages, only the GMS family is looked up, with any com.google.android.gms
        // sub-package collapsed to the base name. Other system packages return UNKNOWN without
        // being cached.
        if (LocationHelper.isSystemPackage(packageName)) {
            if (!packageName.startsWith("com.google.android.gms")) {
                return "UNKNOWN";
            }
            packageName = "com.google.android.gms";
        }
        PackageManager pm = this.context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 128);
            if (info == null) {
                return "UNKNOWN";
            }
            String ret = info.versionName == null ? "UNKNOWN" : info.versionName;
            // The version is cached under the looked-up name, and a null versionName is cached as
            // UNKNOWN.
            concurrentHashMap.put(packageName, ret);
            return ret;
        } catch (PackageManager.NameNotFoundException e) {
            FlpLog.warn("PackageInfoManager_FLP", packageName + " is not found, " + e);
            return "UNKNOWN";
        }
    }

    @Override
    public final void terminate(long reason) {
        // Each listener is released only if it was registered, and the field is nulled, so a
        // second terminate does nothing.
        if (this.activityManager != null && this.processListener != null) {
            com.samsung.android.SemExtras.unregisterProcessListener(this.activityManager, this.processListener);
            this.processListener = null;
        }
        if (this.packageReceiver != null) {
            this.context.unregisterReceiver(this.packageReceiver);
            this.packageReceiver = null;
        }
    }

    /**
     * Returns true when the package requests a location permission and has a name, a version and
     * application info; otherwise it returns false, logging an error only for incomplete info.
     */
    public final boolean cachePackageInfo(PackageInfo packageInfo) {
        String[] strArr = packageInfo.requestedPermissions;
        if (strArr == null || Arrays.stream(strArr).noneMatch(new FilterPredicate(4, this.locationPermissions))) {
            return false;
        }
        if (packageInfo.packageName == null || packageInfo.versionName == null || packageInfo.applicationInfo == null) {
            FlpLog.error("PackageInfoManager_FLP", "Invalid the packageInfo for caching");
            return false;
        }
        int uid = packageInfo.applicationInfo.uid;
        FlpLog.debug("cached data related to uid [" + uid + "] on [" + packageInfo.packageName + "] added");
        // The version and the uid mapping are overwritten on every call, so updates replace older
        // values.
        this.packageVersions.put(packageInfo.packageName, packageInfo.versionName);
        this.uidToPackage.put(uid, packageInfo.packageName);
        // The package manager is asked for the count only the first time a uid is seen, and later
        // packages on that uid keep the stored count. For example, a uid shared by 3 packages
        // stores 3 when its first package is cached.
        if (this.uidPackageCount.get(uid) != null) {
            return true;
        }
        String[] packageList = this.context.getPackageManager().getPackagesForUid(uid);
        // A null or empty package list stores no count, so a later removal of that uid skips the
        // decrement.
        if (packageList != null && packageList.length != 0) {
            this.uidPackageCount.put(uid, packageList.length);
        }
        return true;
    }
}
