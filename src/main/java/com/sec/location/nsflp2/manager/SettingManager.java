/*
 * Keeps the device's location settings, low power, doze and NFW proxy permission state, and
 * formats their bounded histories for dumps. The shared enabled flags in LocationSource for
 * location mode, GPS and network are kept in step with the snapshots that go into settingHistory.
 * The constructor runs initSettings, which seeds the first entry of settingHistory,
 * lowPowerModeEntries and idleHistory; the power and doze handlers compare against the last entry,
 * append only on a difference, and append nothing while their history is empty. initBootComplete
 * seeds nfwProxyHistory and posts message 3 five seconds later, and its handler re-reads the
 * settings through recordSettings. recordSettings and the GPS update in updateLocationMode run
 * under the static lock.
 */
package com.sec.location.nsflp2.manager;

import location.flp.LocationModeBuilder;
import location.flp.PollConfig;
import location.flp.SettingsObserver;
import location.flp.LocationMode;
import location.flp.LinePrinter;
import location.flp.Enablement;
import location.flp.ManagerCallback;
import gps.utlog.LocationManagerController;
import app.collections.BoundedLinkedList;
import app.collections.BoundedDeque;
import usage.UsageTotals;
import app.filter.SumOperator;
import app.filter.MappingFunction;
import session.MessageConsumer;
import app.brimevia.model.ReportableItem;
import app.brimevia.model.TimeFormat;
import app.brimevia.model.StatusSingleton;
import location.state.DozeState;
import location.state.NamedFlagState;
import location.state.PowerSaveState;
import location.state.PermissionState;
import locationhelper.LocationHelper;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.session.FlpLog;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public final class SettingManager extends ManagerBase implements ManagerCallback {
    /**
     * True while the screen is interactive; together with locationPowerSave it decides the
     * effective power save state.
     */
    public boolean screenOn;
    /**
     * The raw location power save setting; it counts as active only while the screen is off.
     */
    public boolean locationPowerSave;
    /**
     * NFW proxy permission states, seeded by initBootComplete and appended only when the granted
     * value flips.
     */
    public final BoundedLinkedList nfwProxyHistory;
    /**
     * The text form of each low power entry, kept for dumps and not trimmed by checkExpiredData.
     */
    public final BoundedDeque lowPowerModeHistory;
    /**
     * PowerSaveState entries, which addLowPowerEntry adds together with their text;
     * checkExpiredData trims entries older than a day.
     */
    public final BoundedDeque lowPowerModeEntries;
    /**
     * DozeState entries that hold both the doze and the stationary flag; each new entry is built
     * from the last one.
     */
    public final BoundedDeque idleHistory;
    public final LocationManagerController settings;
    /**
     * Location mode snapshots live in its defaults deque; updateLocationSetting needs at least the
     * one that initSettings adds.
     */
    public final PollConfig settingHistory;
    /**
     * Icon enablement entries printed by dumpLocationIcons.
     */
    public final PollConfig iconHistory;
    public final SettingsObserver settingsObserver;
    public final PowerManager powerManager;
    public long iconDisabledTime;
    public long iconEnabledTime;
    public int iconUid;
    public String iconPackageName;
    public BoundedLinkedList settingsIgnoredHistory;
    /**
     * Static, so every instance shares the same lock.
     */
    public static final Object lock = new Object();

    public SettingManager(Context context, LocationManagerController controller, Looper looper) {
        super(context, looper);
        this.nfwProxyHistory = new BoundedLinkedList(100);
        this.lowPowerModeHistory = new BoundedDeque(100);
        this.lowPowerModeEntries = new BoundedDeque(1000);
        this.screenOn = false;
        this.locationPowerSave = false;
        this.idleHistory = new BoundedDeque(50);
        this.iconDisabledTime = 0L;
        this.iconEnabledTime = 0L;
        this.iconUid = 0;
        this.iconPackageName = null;
        this.settings = controller;
        this.settingHistory = new PollConfig(1);
        this.iconHistory = new PollConfig(0);
        this.settingsObserver = new SettingsObserver(this.mAppContext, this, this);
        this.powerManager = (PowerManager) this.mAppContext.getSystemService("power");
        // Runs last because it appends to the histories and reads powerManager, and all of these
        // are assigned above.
        initSettings(SystemClock.elapsedRealtime());
    }

    /**
     * Example: ("gps", true) gives "+gps" and ("network", false) gives "-network".
     */
    public static String withSign(String name, boolean enabled) {
        StringBuilder sb = new StringBuilder();
        sb.append(enabled ? "+" : "-");
        sb.append(name);
        return sb.toString();
    }

    public static void accumulateUsage(UsageTotals usageTotals, LocationMode locationMode, long duration) {
        // A provider's duration counts only when location mode and that provider are both on, and
        // 0 is merged otherwise; with locationMode and gps on and nlp off, the duration goes into
        // "gps" and 0 into "network".
        usageTotals.merge("gps", locationMode.locationMode && locationMode.gps ? duration : 0L, new SumOperator(1));
        usageTotals.merge("network", (!locationMode.locationMode || !locationMode.nlp) ? 0L : duration, new SumOperator(1));
    }

    @Override
    public final void checkExpiredData(long now) {
        // While now is under one day nothing can be older than a day, and the threshold would be
        // negative.
        if (now >= 86400000L) {
            BoundedDeque boundedDeque = this.lowPowerModeEntries;
            // With fewer than two entries nothing is dropped.
            if (!boundedDeque.isEmpty() && boundedDeque.size() != 1) {
                long threshold = now - 86400000L;
                // Drops entries older than one day, keeping the newest of them as the state at that point
                ReportableItem previous = null;
                for (ReportableItem item : (AbstractCollection<ReportableItem>) boundedDeque) {
                    // Example with threshold 100 and timestamps 50, 80 and 120: visiting 80
                    // removes 50, and 120 stops the scan, leaving 80 and 120; a null entry counts
                    // as expired.
                    if (item != null && item.getTimestamp() > threshold) {
                        return;
                    }
                    if (previous != null) {
                        boundedDeque.remove(previous);
                    }
                    previous = item;
                }
            }
        }
    }

    /**
     * This is also false when settingsIgnoredHistory was never assigned.
     */
    public final boolean hasSettingsIgnoredHistory() {
        BoundedLinkedList boundedLinkedList = this.settingsIgnoredHistory;
        return (boundedLinkedList == null || boundedLinkedList.isEmpty()) ? false : true;
    }

    /**
     * settingsIgnoredHistory must be non-null here. hasSettingsIgnoredHistory checks that.
     */
    public final String dumpSettingsIgnoredHistory() {
        BoundedLinkedList boundedLinkedList = this.settingsIgnoredHistory;
        StringBuilder sb = new StringBuilder();
        AtomicInteger atomicInteger = new AtomicInteger();
        // LinePrinter mode 0 writes each entry into sb along with the shared counter, and an odd
        // final count gets a closing newline.
        boundedLinkedList.forEach(new LinePrinter(sb, atomicInteger, 0));
        if (atomicInteger.get() % 2 != 0) {
            sb.append("\n");
        }
        return sb.toString();
    }

    public final String dumpLocationIcons() {
        StringBuilder sb = new StringBuilder();
        ConcurrentLinkedDeque concurrentLinkedDeque = this.iconHistory.defaults;
        if (concurrentLinkedDeque.isEmpty()) {
            sb.append("- No Location icon history\n");
        } else {
            // The notice appears only when the deque holds exactly 10 entries.
            if (concurrentLinkedDeque.size() == 10) {
                sb.append(" - More operations but only 10 items are printed due to a size limit - \n");
            }
            Iterator it = concurrentLinkedDeque.iterator();
            int count = 0;
            while (it.hasNext()) {
                sb.append(((Enablement) it.next()).toString());
                count++;
                // Five entries per line; 7 entries print as a line of five and a line of two, and
                // the newline below closes the second line.
                sb.append(count % 5 == 0 ? "\n" : "   ");
            }
            if (count % 5 != 0) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public final String dumpLowPowerModeHistory() {
        BoundedDeque boundedDeque = this.lowPowerModeHistory;
        if (boundedDeque.isEmpty()) {
            return "- No Low power mode history\n";
        }
        StringBuilder sb = new StringBuilder();
        AtomicInteger atomicInteger = new AtomicInteger();
        // Mode 1 with a counter; a count that is not a multiple of 4 gets the closing newline.
        boundedDeque.forEach(new LinePrinter(sb, atomicInteger, 1));
        if (atomicInteger.get() % 4 != 0) {
            sb.append("\n");
        }
        return sb.toString();
    }

    public final String dumpStationaryHistory() {
        BoundedDeque boundedDeque = this.idleHistory;
        if (boundedDeque.isEmpty()) {
            return "- No Doze Stationary history\n";
        }
        StringBuilder sb = new StringBuilder();
        AtomicInteger atomicInteger = new AtomicInteger();
        // Mode 2; the closing newline is added when the count is not a multiple of 5.
        boundedDeque.forEach(new LinePrinter(sb, atomicInteger, 2));
        if (atomicInteger.get() % 5 != 0) {
            sb.append("\n");
        }
        return sb.toString();
    }

    public final String formatRange(long from, long to) {
        // Delegates to TimeFormat.formatHistory over the snapshot deque with the given bounds.
        return TimeFormat.formatHistory(this.settingHistory.defaults, from, to);
    }

    public final String dumpNfwProxyHistory() {
        String result;
        StringBuilder sb = new StringBuilder();
        if (LocationHelper.nfwProxySupported) {
            BoundedLinkedList boundedLinkedList = this.nfwProxyHistory;
            if (boundedLinkedList.isEmpty()) {
                sb.append("- No NfwProxy history to write\n");
            } else {
                AtomicInteger atomicInteger = new AtomicInteger();
                // Mode 3; a count that is not a multiple of 3 gets the closing newline.
                boundedLinkedList.forEach(new LinePrinter(sb, atomicInteger, 3));
                if (atomicInteger.get() % 3 != 0) {
                    sb.append("\n");
                }
            }
            result = sb.toString();
        } else {
            result = sb.append("- NfwProxy not supported\n").toString();
        }
        return result;
    }

    @Override
    public final void onPermissionChanged(long time, int uid, int permission) {
        // Only permission changes for the uid whose package is the NFW location privacy package
        // are recorded.
        if ("com.sec.location.nfwlocationprivacy".equals(onGetPackageName(uid))) {
            if (!LocationHelper.nfwProxySupported) {
                FlpLog.info("SettingManager_FLP", "updateNfwPermStatus not supported");
                return;
            }
            FlpLog.info("SettingManager_FLP", "updateNfwPermStatus called");
            boolean gpsEnabled = LocationSource.GPS_PROVIDER.enabled;
            // The new state pairs the new permission with the current GPS flag.
            PermissionState permissionState = new PermissionState(permission, gpsEnabled);
            BoundedLinkedList boundedLinkedList = this.nfwProxyHistory;
            // Unlike updateLocationSetting, this also adds to an empty history; otherwise only a
            // flip of granted is recorded.
            if (boundedLinkedList.isEmpty() || ((PermissionState) boundedLinkedList.getLast()).granted != permissionState.granted) {
                boundedLinkedList.add(permissionState);
                FlpLog.info("SettingManager_FLP", "Success to update NfwStatus, NfwPerm=" + permission);
            }
        }
    }

    @Override
    public final void handleMessage(Message message) {
        // initBootComplete posts message 3 five seconds after it runs; the handler re-reads the
        // settings with source 4.
        if (message.what == 3) {
            recordSettings(4, SystemClock.elapsedRealtime());
        }
    }

    @Override
    public final void onUserSwitched(long time, int userId) {
        // Re-reads the settings with source 5, so a snapshot is added if the new user's flags
        // differ.
        recordSettings(5, time);
    }

    @Override
    public final void onScreenStateChanged(long time, boolean interactive) {
        // Stored before the empty check, so recordLocationPowerSave sees the current screen state
        // even before initialization.
        this.screenOn = interactive;
        BoundedDeque boundedDeque = this.lowPowerModeEntries;
        if (boundedDeque.isEmpty()) {
            FlpLog.warn("SettingManager_FLP", "onScreenStateChanged, not initialized setting");
            return;
        }
        PowerSaveState last = (PowerSaveState) boundedDeque.getLast();
        boolean powerSave = false;
        // Example: with locationPowerSave on, turning the screen off makes power save true and
        // appends an entry, and turning it back on appends a false one.
        if (this.locationPowerSave && !this.screenOn) {
            powerSave = true;
        }
        if (powerSave != last.psm) {
            FlpLog.info("SettingManager_FLP", "LocationPowerSave is changed to " + powerSave + " by screen state");
            // The new state is built from time and the last state, and only psm is set here.
            PowerSaveState powerSaveState = new PowerSaveState(time, last);
            powerSaveState.psm = powerSave;
            addLowPowerEntry(powerSaveState);
        }
    }

    public final void initSettings(long time) {
        // A missing setting reads as -1 and so counts as off; only location_mode 3 turns on both
        // location mode and GPS.
        boolean gpsEnabled = Settings.Secure.getInt(this.mAppContext.getContentResolver(), "location_mode", -1) == 3;
        // Network is on only when assisted_gps_enabled equals 1.
        boolean networkEnabled = Settings.Global.getInt(this.mAppContext.getContentResolver(), "assisted_gps_enabled", -1) == 1;
        String value = withSign("gps", gpsEnabled) + "," + withSign("network", networkEnabled);
        LocationModeBuilder locationModeBuilder = new LocationModeBuilder(time);
        locationModeBuilder.locationMode = gpsEnabled;
        locationModeBuilder.gps = gpsEnabled;
        locationModeBuilder.nlp = networkEnabled;
        locationModeBuilder.value = value;
        // Source 1 marks this startup snapshot; recordSettings is called with 4 and 5, and
        // updateLocationMode uses 3.
        locationModeBuilder.source = 1;
        LocationMode locationMode = new LocationMode(locationModeBuilder);
        this.settingHistory.defaults.add(locationMode);
        LocationSource.LOCATION_MODE.enabled = gpsEnabled;
        LocationSource.GPS_PROVIDER.enabled = gpsEnabled;
        LocationSource.NETWORK_PROVIDER.enabled = networkEnabled;
        // Seed entries for the power and doze histories; the calls below and all later handlers
        // compare against them.
        PowerSaveState powerSaveState = new PowerSaveState();
        powerSaveState.timestamp = time;
        addLowPowerEntry(powerSaveState);
        DozeState dozeState = new DozeState();
        dozeState.timestamp = time;
        this.idleHistory.add(dozeState);
        PowerManager powerManager = this.powerManager;
        // Without a PowerManager, the screen, idle and power save state keep their seed values.
        if (powerManager != null) {
            boolean isInteractive = powerManager.isInteractive();
            this.screenOn = isInteractive;
            StatusSingleton.INSTANCE.screenOn = isInteractive;
            // Idle and power save are recorded after the seeds and after screenOn is set, so each
            // appends only a state that differs from its seed.
            recordDeviceIdle(time, powerManager.isDeviceIdleMode());
            int locationPowerSaveMode = powerManager.getLocationPowerSaveMode();
            // Power save modes 1, 2 and 4 count as enabled; any other value does not.
            recordLocationPowerSave(time, locationPowerSaveMode == 1 || locationPowerSaveMode == 2 || locationPowerSaveMode == 4);
        }
    }

    public final void recordSettings(int source, long time) {
        int changed;
        // The flag updates and the history append happen as one step under the shared lock.
        synchronized (lock) {
            StringBuilder sb = new StringBuilder();
            boolean previousGps = LocationSource.GPS_PROVIDER.enabled;
            boolean previousNetwork = LocationSource.NETWORK_PROVIDER.enabled;
            boolean gpsEnabled = this.settings.isProviderEnabledForUser("gps");
            // Example: GPS on, location on and network off build "+gps,-network,", which becomes
            // "+gps,-network" once the trailing comma is dropped.
            sb.append(gpsEnabled ? "+gps," : "-gps,");
            if (gpsEnabled != previousGps) {
                LocationSource.GPS_PROVIDER.enabled = gpsEnabled;
                changed = 1;
            } else {
                changed = 0;
            }
            // With location off, the network segment is left out and the network flag keeps its
            // last value, giving "-gps," or "+gps,".
            if (this.settings.isLocationEnabledForUser()) {
                boolean networkEnabled = this.settings.isProviderEnabledForUser("network");
                sb.append(networkEnabled ? "+network," : "-network,");
                if (networkEnabled != previousNetwork) {
                    LocationSource.NETWORK_PROVIDER.enabled = networkEnabled;
                    changed = 1;
                }
            } else {
                FlpLog.debug("Location mode is off, so do not check network setting");
            }
            boolean previousLocationMode = LocationSource.LOCATION_MODE.enabled;
            boolean isLocationEnabledForUser = this.settings.isLocationEnabledForUser();
            if (isLocationEnabledForUser != previousLocationMode) {
                LocationSource.LOCATION_MODE.enabled = isLocationEnabledForUser;
                changed = 1;
            }
            // Nothing is recorded when none of the three flags changed, so repeated polls add no
            // entries.
            if (changed != 0) {
                // Drop the trailing separator before recording
                sb.setLength(sb.length() - 1);
                PollConfig pollConfig = this.settingHistory;
                LocationModeBuilder locationModeBuilder = new LocationModeBuilder(time);
                boolean locationModeEnabled = LocationSource.LOCATION_MODE.enabled;
                boolean gpsProviderEnabled = LocationSource.GPS_PROVIDER.enabled;
                boolean networkProviderEnabled = LocationSource.NETWORK_PROVIDER.enabled;
                locationModeBuilder.locationMode = locationModeEnabled;
                locationModeBuilder.gps = gpsProviderEnabled;
                locationModeBuilder.nlp = networkProviderEnabled;
                locationModeBuilder.value = sb.toString();
                locationModeBuilder.source = source;
                LocationMode locationMode = new LocationMode(locationModeBuilder);
                pollConfig.defaults.add(locationMode);
            }
        }
    }

    public final void updateLocationMode(long time, boolean enabled, int uid, int pid, Throwable trace) {
        // onLocationModeChanged runs only on an actual change, while the setting record below is
        // always attempted.
        if (LocationSource.LOCATION_MODE.enabled != enabled) {
            LocationSource.LOCATION_MODE.enabled = enabled;
            onLocationModeChanged(time, enabled);
        }
        String packageName = onGetPackageName(uid, pid, null);
        resolve:
        {
            // For a "system" caller with a trace, the name gains the first non-framework class in
            // parentheses, as in "system(SomeCaller)", or stays "system" when no such frame is
            // found.
            if (packageName.equals("system") && trace != null) {
                StringBuilder sb = new StringBuilder(packageName);
                StackTraceElement[] stackTrace = trace.getStackTrace();
                int callerAppended = 0;
                // Look for the first caller outside the settings and location framework classes
                for (StackTraceElement element : stackTrace) {
                    String className = element.getClassName();
                    if (!className.startsWith("com.android.providers.settings.SettingsProvider") && !className.startsWith("android.content.ContentProvider") && !className.startsWith("android.provider.Settings") && !className.startsWith("com.android.server.location.SettingsHelper") && !className.startsWith("android.location.LocationManager")) {
                        // A LocationManagerService frame ends the search and replaces the name
                        // with that class; the labeled break skips the assignment below.
                        if (className.startsWith("com.android.server.location.LocationManagerService")) {
                            packageName = "com.android.server.location.LocationManagerService";
                            break resolve;
                        }
                        if (callerAppended == 0) {
                            sb.append("(");
                            sb.append(className);
                            sb.append(")");
                            callerAppended = 1;
                        }
                    }
                }
                packageName = sb.toString();
            } else if (packageName.equals("UNKNOWN") && uid == 0) {
                // Callers with uid 0 and no known package are logged as "root".
                packageName = "root";
            }
        }
        FlpLog.info("SettingManager_FLP", "updateLocationMode[" + enabled + "] packageName=" + packageName + "[uid=" + uid + ",pid=" + pid + "]");
        synchronized (lock) {
            String value = withSign("gps", enabled);
            // The GPS flag is set before updateLocationSetting, which compares against the last
            // recorded snapshot rather than this flag.
            LocationSource.GPS_PROVIDER.enabled = enabled;
            updateLocationSetting(time, packageName, 3, value);
        }
    }

    public final void updateLocationSetting(long time, String packageName, int source, String value) {
        String provider;
        boolean ignored;
        PollConfig pollConfig = this.settingHistory;
        ConcurrentLinkedDeque concurrentLinkedDeque = pollConfig.defaults;
        // With no snapshot, nothing is compared or recorded.
        LocationMode last = concurrentLinkedDeque.isEmpty() ? null : (LocationMode) concurrentLinkedDeque.getLast();
        if (last == null) {
            return;
        }
        // "gps" is checked first, so a value that names both providers is treated as GPS.
        if (value.contains("gps")) {
            provider = "gps";
        } else if (value.contains("network")) {
            provider = "network";
        } else {
            provider = null;
        }
        if (provider == null) {
            FlpLog.error("SettingManager_FLP", "Invalid Value [" + value + "]");
            return;
        }
        boolean before = "gps".equals(provider) ? last.gps : "network".equals(provider) ? last.nlp : false;
        // after is true only when the value holds the plus-signed provider, such as "+gps"; "-gps"
        // gives false.
        boolean after = value.contains("+".concat(provider));
        // A request that changes nothing is dropped when it comes from the package of the last
        // snapshot, where null matches "N/A"; from any other package it is still recorded, marked
        // as ignored.
        if (before == after) {
            String lastPackage = last.packageName;
            if (lastPackage == null) {
                lastPackage = "N/A";
            }
            if (lastPackage.equals(packageName)) {
                FlpLog.warn("SettingManager_FLP", "Location setting was not changed but tried by " + packageName);
                return;
            }
            FlpLog.warn("SettingManager_FLP", "Ignored to set setting (Different package [" + packageName + "]");
            ignored = true;
        } else {
            ignored = false;
        }
        FlpLog.info("SettingManager_FLP", "Setting[" + provider + "] is " + (ignored ? "ignored" : "changed") + ", before=" + before + ", after=" + after + " by " + packageName);
        // The listener is called for changed and ignored settings alike.
        onLocationSettingChanged(time, packageName, provider, after);
        if (ignored) {
            // Example: with GPS already on after pkgA, a "+gps" from pkgB is recorded as
            // "pkgB(ignored)".
            packageName = packageName + "(ignored)";
        }
        String recordedPackage = packageName;
        LocationModeBuilder locationModeBuilder = new LocationModeBuilder(time);
        locationModeBuilder.packageName = recordedPackage;
        boolean locationModeEnabled = LocationSource.LOCATION_MODE.enabled;
        boolean gpsProviderEnabled = LocationSource.GPS_PROVIDER.enabled;
        boolean networkProviderEnabled = LocationSource.NETWORK_PROVIDER.enabled;
        // The snapshot stores the current LocationSource flags, not the after value parsed above.
        locationModeBuilder.locationMode = locationModeEnabled;
        locationModeBuilder.gps = gpsProviderEnabled;
        locationModeBuilder.nlp = networkProviderEnabled;
        locationModeBuilder.value = value;
        locationModeBuilder.source = source;
        LocationMode locationMode = new LocationMode(locationModeBuilder);
        pollConfig.defaults.add(locationMode);
        // Only a real change updates the NFW state, and only once initBootComplete has seeded
        // nfwProxyHistory.
        if (!ignored) {
            boolean gpsEnabled = LocationSource.GPS_PROVIDER.enabled;
            if (!LocationHelper.nfwProxySupported) {
                FlpLog.info("SettingManager_FLP", "updateNfwPermStatus not supported");
                return;
            }
            BoundedLinkedList boundedLinkedList = this.nfwProxyHistory;
            if (boundedLinkedList.isEmpty()) {
                FlpLog.debug("updateNfwPermStatus, ignore until boot_complete");
                return;
            }
            // Keeps the last permission and pairs it with the new GPS flag; the state is appended
            // only when granted differs.
            PermissionState permissionState = new PermissionState(((PermissionState) boundedLinkedList.getLast()).perm, gpsEnabled);
            if (((PermissionState) boundedLinkedList.getLast()).granted == permissionState.granted) {
                return;
            }
            boundedLinkedList.add(permissionState);
            FlpLog.info("SettingManager_FLP", "Success to update NfwStatus, LocSetting=" + gpsEnabled);
        }
    }

    @Override
    public final void initBindComplete(long time) {
        ContentResolver contentResolver = this.mAppContext.getContentResolver();
        // Each of the three setting keys is mapped and passed to a MessageConsumer along with this
        // manager and the content resolver.
        Stream.of("wifi_on", "bluetooth_on", "enable_gnss_raw_meas_full_tracking").map(new MappingFunction(27)).forEach(new MessageConsumer(5, this, contentResolver));
    }

    @Override
    public final void initBootComplete(long time) {
        ConcurrentLinkedDeque concurrentLinkedDeque = this.settingHistory.defaults;
        LocationMode locationMode = concurrentLinkedDeque.isEmpty() ? null : (LocationMode) concurrentLinkedDeque.getLast();
        // GPS counts as on only when the last snapshot has both location mode and GPS on; an empty
        // history gives false.
        boolean gpsOn = locationMode != null && locationMode.locationMode && locationMode.gps;
        PermissionState permissionState = new PermissionState(onGetPermission("com.sec.location.nfwlocationprivacy"), gpsOn);
        // Seeded even when NFW proxy is unsupported; updateLocationSetting needs a non-empty
        // history before it adds states.
        this.nfwProxyHistory.add(permissionState);
        // Clearing first leaves a single pending message 3 when this runs more than once.
        removeMessages(3);
        sendEmptyMessageDelayed(3, 5000L);
    }

    @Override
    public final void terminate(long time) {
        // Unregisters the observer created in the constructor.
        this.mAppContext.getContentResolver().unregisterContentObserver(this.settingsObserver);
    }

    public final void addLowPowerEntry(PowerSaveState powerSaveState) {
        String description = powerSaveState.toString();
        FlpLog.debug("Add new low power mode, " + description);
        // checkExpiredData trims only this deque, so the text history can keep older descriptions.
        this.lowPowerModeEntries.add(powerSaveState);
        this.lowPowerModeHistory.add(description);
    }

    public final void recordDeviceIdle(long time, boolean idle) {
        FlpLog.info("SettingManager_FLP", "onDeviceIdleChanged, " + idle);
        BoundedDeque boundedDeque = this.idleHistory;
        // An empty history yields null, so nothing is appended before initSettings seeds it.
        DozeState dozeState = (DozeState) boundedDeque.peekLast();
        if (dozeState != null && idle != dozeState.doze) {
            DozeState nextState = new DozeState(time, dozeState);
            nextState.doze = idle;
            boundedDeque.add(nextState);
        }
    }

    /**
     * Appends only when the stationary state flips, like recordDeviceIdle.
     */
    public final void recordDeviceStationary(long time, boolean stationary) {
        BoundedDeque boundedDeque = this.idleHistory;
        DozeState dozeState = (DozeState) boundedDeque.peekLast();
        if (dozeState != null && stationary != dozeState.stationary) {
            DozeState nextState = new DozeState(time, dozeState);
            nextState.stationary = stationary;
            boundedDeque.add(nextState);
        }
    }

    /**
     * The history is created with the first settings-ignored report, so hasSettingsIgnoredHistory stays false
     * until then.
     */
    public final void recordSettingsIgnored(long time, String packageName, String extra, boolean ignored) {
        if (this.settingsIgnoredHistory == null) {
            this.settingsIgnoredHistory = new BoundedLinkedList(100);
        }
        this.settingsIgnoredHistory.add(new NamedFlagState(time, packageName, extra, ignored));
    }

    public final void recordLocationPowerSave(long time, boolean enabled) {
        // Stored even when the history is uninitialized, so onScreenStateChanged can use it later.
        this.locationPowerSave = enabled;
        BoundedDeque boundedDeque = this.lowPowerModeEntries;
        if (boundedDeque.isEmpty()) {
            FlpLog.warn("SettingManager_FLP", "onLocationPowerSaveChanged, not initialized setting");
            return;
        }
        boolean powerSave = false;
        // Example: enabling it while the screen is on keeps psm false and appends nothing;
        // onScreenStateChanged appends the true state once the screen turns off.
        if (enabled && !this.screenOn) {
            powerSave = true;
        }
        PowerSaveState powerSaveState = (PowerSaveState) boundedDeque.getLast();
        if (powerSave != powerSaveState.psm) {
            FlpLog.info("SettingManager_FLP", "LocationPowerSave is changed to " + powerSave);
            PowerSaveState nextState = new PowerSaveState(time, powerSaveState);
            nextState.psm = powerSave;
            addLowPowerEntry(nextState);
        }
    }
}
