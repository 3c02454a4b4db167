/*
 * Runs an Android service that hosts a fused location stack and reports on its state. onCreate
 * must run first: it stores the application context, loads the version string and starts the
 * worker thread. The LocationHandler and every binder returned by onBind run on that thread's
 * looper. onBind also sends uncaught exceptions to the assert manager. dump reads state from the
 * managers in a ManagerRegistry keyed by LogCategory, writes numbered sections into one
 * StringBuilder and sends it to the PrintWriter once at the end. onDestroy asks the worker looper
 * to quit.
 */
package com.sec.location.nsflp2.nsmonitor;

import app.control.LocationStatsCollector;
import app.control.ProviderUsageInfo;
import app.filter.MappingFunction;
import app.gnss.GnssLocationManager;
import app.gnss.LocationEventDispatcher;
import app.gnss.LocationHandler;
import app.gnss.GnssCallbackHost;
import app.location.GnssDumpBuilder;
import app.location.collect.ReportAppender;
import app.log.CodeNames;
import app.log.UncaughtExceptionLogger;
import app.brimevia.bigdata.BigdataLogger;
import app.brimevia.model.DeviceStatus;
import app.brimevia.model.LogCategory;
import app.brimevia.model.ReportableItem;
import app.brimevia.model.StatusSingleton;
import app.brimevia.model.TimeFormat;
import app.supl.SuplManagerBase;
import app.collections.BoundedDeque;
import app.collections.BoundedLinkedList;
import gnss2.SessionCounters;
import gnss.motion.StopController;
import gnss.motion.history.SessionHolder;
import gps.utlog.LocationManagerController;
import flp.state.DatabaseLoader;
import flp.state.ServiceState;
import location.flp.LinePrinter;
import location.flp.LocationMode;
import location.flp.PollConfig;
import locationhelper.LocationHelper;
import stats.SatelliteInfo;
import xtra.XtraManager;
import R.CounterState;
import R.QualityStatus;
import R.SampleTracker;
import R.SensorReading;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.INSLocationCallback;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.session.FlpLog;

import com.google.android.gms.location.internal.GmsLocationManagerService;
import com.sec.location.nsflp2.R;
import com.sec.location.nsflp2.manager.ApiUsageManager;
import com.sec.location.nsflp2.manager.AssertManager;
import com.sec.location.nsflp2.manager.DataManager;
import com.sec.location.nsflp2.manager.DeviceManager;
import com.sec.location.nsflp2.manager.NetworkManager;
import com.sec.location.nsflp2.manager.FrameworkManager;
import com.sec.location.nsflp2.manager.FusedRequestManager;
import com.sec.location.nsflp2.manager.GnssEngineManager;
import com.sec.location.nsflp2.manager.ManagerRegistry;
import com.sec.location.nsflp2.manager.NonFrameworkManager;
import com.sec.location.nsflp2.manager.PackageInfoManager;
import com.sec.location.nsflp2.manager.RequestManager;
import com.sec.location.nsflp2.manager.SettingManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Passes itself as the GnssCallbackHost to each GnssLocationManager it creates in onBind.
 */
public class NSMonitorService extends Service implements GnssCallbackHost {
    /**
     * Created in onCreate on the worker looper. dump reads its dailyLogStore, so dump relies on
     * onCreate having run, because the field is null before then.
     */
    public LocationHandler handler;
    /**
     * Null until onCreate assigns the application context. dump, onBind and the registry lookups
     * all pass this value on.
     */
    public Context context = null;
    /**
     * Started in onCreate and quit in onDestroy. Its looper is shared by the handler and by every
     * binder created in onBind, so their messages run one at a time on this thread.
     */
    public HandlerThread workerThread;

    /**
     * Sections 1 to 14 have fixed numbers. From 15 on, each number is computed at run time because
     * several sections appear only when they have content, and the counters i4 to i12 carry the
     * next free number forward. Every elapsed-time argument below is mElapsedRealTime, and every
     * range-based dump uses the same window, min.
     */
    @Override
    public final void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        // Its context is also used below to build both LocationStatsCollector instances, so the
        // pattern, performance and position mode sections read from the same context.
        GnssDumpBuilder dumpBuilder = new GnssDumpBuilder(this.context, 1);
        BigdataLogger bigdataLogger = this.handler.dailyLogStore;
        // Captured once so every "ms ago" figure and every range below is measured against the
        // same instant. Stored times such as iconEnabledTime and activeSince are subtracted
        // from this value, so they share the elapsedRealtime clock.
        long mElapsedRealTime = SystemClock.elapsedRealtime();
        FlpLog.info("DumpLogger_FLP", "onDump is called in DumpLogger");
        // The registry is looked up from the builder's context, and every manager read below comes
        // from this one registry.
        ManagerRegistry registry = ManagerRegistry.provider.getManager(dumpBuilder.context);
        Iterable iterable = registry.managers.values();
        LocationHelper.requireNonNullMessage(iterable, "<get-values>(...)");
        // Every registered manager is passed to a LocationEventDispatcher built with the same
        // elapsed time, before any section reads manager state.
        iterable.forEach(new LocationEventDispatcher(3, mElapsedRealTime));
        StringBuilder sb = new StringBuilder();
        // The header prints this wall-clock time next to the elapsed-realtime value, so the
        // difference between them maps any elapsed time in the report to wall time.
        String mNowTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        sb.append("##### NS-FLP ##### ");
        sb.append(mNowTime);
        sb.append("-");
        sb.append(mElapsedRealTime);
        sb.append("\n\n");
        sb.append("1. Location History\n");
        // Each getManager result is cast to a concrete type. A LogCategory bound to a different
        // manager type fails here with ClassCastException before any output is written.
        RequestManager requestManager = (RequestManager) registry.getManager(LogCategory.REQUEST);
        NonFrameworkManager nonFrameworkManager = (NonFrameworkManager) registry.getManager(LogCategory.NON_FRAMEWORK);
        FusedRequestManager fusedRequestManager = (FusedRequestManager) registry.getManager(LogCategory.SESSION);
        PackageInfoManager packageInfoManager = (PackageInfoManager) registry.getManager(LogCategory.PACKAGE);
        GnssEngineManager gpsEngineManager = (GnssEngineManager) registry.getManager(LogCategory.GNSS_ENGINE);
        ApiUsageManager apiUsageManager = (ApiUsageManager) registry.getManager(LogCategory.API_USAGE);
        AssertManager assertManager = (AssertManager) registry.getManager(LogCategory.ASSERT);
        // The numeric argument picks which list dumpRequests renders, matching the headers: 1 for
        // history, 2 for running and 3 for paused. All three calls use the same now.
        sb.append(requestManager.dumpRequests(1, mElapsedRealTime));
        sb.append("\n");
        sb.append("2. Running list\n");
        sb.append(requestManager.dumpRequests(2, mElapsedRealTime));
        sb.append("\n");
        sb.append("3. Paused list\n");
        sb.append(requestManager.dumpRequests(3, mElapsedRealTime));
        sb.append("\n");
        sb.append("4. Provider Usage History\n");
        StringBuilder sb2 = new StringBuilder();
        // Keyed by package name, and each value maps a provider name to its ProviderUsageInfo. An
        // empty outer map prints a single placeholder line instead of any package.
        ConcurrentHashMap concurrentHashMap = apiUsageManager.usageByPackage;
        if (concurrentHashMap.isEmpty()) {
            sb2.append("- No packages to use location providers\n");
        } else {
            // Iteration over a ConcurrentHashMap is weakly consistent. Packages added or removed
            // while the dump runs may or may not appear, but the loop does not throw
            // ConcurrentModificationException.
            for (Map.Entry entry : (Set<Map.Entry>) concurrentHashMap.entrySet()) {
                String str = (String) entry.getKey();
                Map map = (Map) entry.getValue();
                sb2.append("- ");
                sb2.append(str);
                sb2.append(" : ");
                for (Map.Entry entry2 : (Set<Map.Entry>) map.entrySet()) {
                    String str2 = (String) entry2.getKey();
                    ProviderUsageInfo providerUsageInfo = (ProviderUsageInfo) entry2.getValue();
                    sb2.append("[");
                    sb2.append(str2);
                    sb2.append("]=");
                    sb2.append(providerUsageInfo.count);
                    sb2.append("count,");
                    // Worked example: totalTime 5000, startTime 100000 and now 160000 print
                    // 65000ms. A startTime of 0 adds nothing and prints just 5000ms.
                    long j = providerUsageInfo.totalTime;
                    long j2 = providerUsageInfo.startTime;
                    // A provider still in use adds the time since it became active
                    sb2.append((j + (j2 > 0 ? mElapsedRealTime - j2 : 0L)) + "ms / ");
                }
                // Each package ends its line here, so all providers of one package share a line,
                // each written as [provider]=Ncount,Tms / .
                sb2.append("\n");
            }
        }
        sb.append(sb2);
        sb.append("\n5. Non-framework report history\n");
        StringBuilder sb3 = new StringBuilder();
        // When nfwProxySupported is off, the requests are not read at all.
        if (!LocationHelper.nfwProxySupported) {
            sb3.append("- Not supported in this device\n");
        } else if (nonFrameworkManager.entries.isEmpty()) {
            sb3.append("- Empty Non-framework location request\n");
        } else {
            // The values of all entries are flattened into one stream, sorted by natural order and
            // cut to the first 10. At most 10 lines print, however many entries exist. The printer
            // gets a fresh AtomicInteger for this one pass.
            nonFrameworkManager.entries.values().stream().flatMap(new MappingFunction(23)).sorted().limit(10L).forEach(new LinePrinter(sb3, new AtomicInteger(), 6));
        }
        sb.append(sb3);
        FrameworkManager frameworkManager = (FrameworkManager) registry.getManager(LogCategory.LOC_FRAMEWORK);
        SettingManager settingManager = (SettingManager) registry.getManager(LogCategory.SETTING);
        sb.append("\n6. Location Status\n");
        sb.append(frameworkManager.dumpStatus());
        StringBuilder sb4 = new StringBuilder();
        sb4.append("[SATELLITE] VisibleSV=");
        // The tracker's target is cast to SessionHolder, and the visible, used and top-six average
        // figures all come from its single lastSnapshot.
        SatelliteInfo lastReceivedSummary = ((SessionHolder) gpsEngineManager.satelliteTracker.target).lastSnapshot;
        LocationHelper.requireNonNullMessage(lastReceivedSummary, "getLastReceivedSummary(...)");
        sb4.append(lastReceivedSummary.visibleSv);
        sb4.append(" / UsedSv=");
        sb4.append(lastReceivedSummary.usedSv);
        sb4.append(" / AvgTop6Cn0=");
        sb4.append(lastReceivedSummary.top6Avg);
        sb4.append(" / LastUpdated=");
        // appendTime writes the formatted time and then the given suffix, here the newline that
        // ends the SATELLITE line. Later calls use the suffix to start the next label.
        CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", lastReceivedSummary.timestamp, sb4, "\n");
        sb.append(sb4);
        long iconEnabledTime = settingManager.iconEnabledTime;
        long iconDisabledTime = settingManager.iconDisabledTime;
        String iconPackageName = settingManager.iconPackageName;
        int iconUid = settingManager.iconUid;
        StringBuilder sb5 = new StringBuilder();
        sb5.append("[ICON] ");
        // An enabled time of 0 means no icon event is recorded. Otherwise the larger stamp wins:
        // enabled 5000 and disabled 3000 print ENABLED with now minus 5000 ms, while equal stamps
        // fall to the DISABLED branch. The package and uid are the last stored values, so in the
        // disabled case they name the last user.
        if (iconEnabledTime == 0) {
            sb5.append("NO HISTORY\n");
        } else if (iconEnabledTime > iconDisabledTime) {
            sb5.append("ENABLED at ");
            sb5.append(TimeFormat.format(iconEnabledTime, "MM-dd.HH:mm:ss.SSS"));
            sb5.append(" (");
            sb5.append(mElapsedRealTime - iconEnabledTime);
            sb5.append("ms) / CurrentlyUsed=");
            sb5.append(iconPackageName);
            sb5.append("[");
            sb5.append(iconUid);
            sb5.append("]\n");
        } else {
            sb5.append("DISABLED at ");
            sb5.append(TimeFormat.format(iconDisabledTime, "MM-dd.HH:mm:ss.SSS"));
            sb5.append(" (");
            sb5.append(mElapsedRealTime - iconDisabledTime);
            sb5.append("ms) / LastUsed=");
            sb5.append(iconPackageName);
            sb5.append("[");
            sb5.append(iconUid);
            sb5.append("]_");
            // The disabled line ends with the enable time after an underscore, so the one line
            // shows both the disable and the enable stamps.
            CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", iconEnabledTime, sb5, "\n");
        }
        sb.append(sb5);
        DeviceManager deviceManager = (DeviceManager) registry.getManager(LogCategory.DEVICE);
        NetworkManager flpNetworkManager = (NetworkManager) registry.getManager(LogCategory.NETWORK);
        DataManager dataManager = (DataManager) registry.getManager(LogCategory.DATA);
        sb.append("\n7. Device Status\n");
        sb.append(deviceManager.describeChipset());
        sb.append('\n');
        StringBuilder sb6 = new StringBuilder();
        DatabaseLoader databaseLoader = flpNetworkManager.networkInfoStore;
        // latest may be null. The type then prints UNKNOWN and every flag prints false, while
        // Enabled still prints the loader's loaded flag, which does not depend on latest.
        ServiceState latest = databaseLoader.getLatest();
        sb6.append("[NETWORK] Enabled=");
        sb6.append(databaseLoader.loaded);
        sb6.append(" / Type=");
        sb6.append(latest != null ? latest.network.name() : "UNKNOWN");
        sb6.append("\n[MOBILE_DATA] Connection=");
        sb6.append(latest != null && latest.mobileData);
        sb6.append(" / Roaming=");
        sb6.append(latest != null && latest.roaming);
        sb6.append("\n[WIFI] Setting=");
        sb6.append(latest != null && latest.wifi);
        sb6.append(" / Connection=");
        sb6.append(latest != null && latest.wifiConnected);
        sb6.append("\n[BT] Setting=");
        sb6.append(latest != null && latest.bluetooth);
        sb6.append(" / Connection=");
        sb6.append(latest != null && latest.bluetoothConnected);
        sb.append(sb6.toString());
        sb.append('\n');
        String str4 = "";
        // An on-time of 0 leaves str4 empty, so the IT line is left out entirely.
        if (gpsEngineManager.issueTrackerOnTime != 0) {
            StringBuilder sb7 = new StringBuilder();
            sb7.append("[IT] On=");
            CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", gpsEngineManager.issueTrackerOnTime, sb7, " / Off=");
            sb7.append(TimeFormat.format(gpsEngineManager.issueTrackerOffTime, "MM-dd.HH:mm:ss.SSS"));
            sb7.append('\n');
            str4 = sb7.toString();
        }
        sb.append(str4);
        SensorReading sensorReading = gpsEngineManager.temperatureDetector;
        // str5 collects the optional XO lines in the order temperature, frequency, out-of-spec.
        // Each detector may be null, and when all three are null nothing is appended.
        String str5 = "";
        if (sensorReading != null) {
            SensorReading sensorReading2 = gpsEngineManager.temperatureDetector;
            String str6 = "[XO_TEMPERATURE] Error count=" + sensorReading2.errorCount + " / Max value=" + sensorReading2.maxValue;
            str5 = str6 + "\n";
        }
        if (gpsEngineManager.frequencyErrorDetector != null) {
            StringBuilder sb8 = new StringBuilder();
            // The frequency block rebuilds str5 with the temperature line, if any, ahead of its
            // own line, so the earlier text is kept.
            sb8.append(str5);
            QualityStatus frequencyErrorDetector = gpsEngineManager.frequencyErrorDetector;
            StringBuilder frequencyBuilder = new StringBuilder("[XO_FREQUENCY] Estimated state=");
            SampleTracker estimatedFrequency = frequencyErrorDetector.estimated;
            frequencyBuilder.append(QualityStatus.label(estimatedFrequency.state));
            frequencyBuilder.append(" / Used client num=");
            frequencyBuilder.append(estimatedFrequency.confidence);
            frequencyBuilder.append(" / Reset count=");
            int resetCount = frequencyErrorDetector.resetCount;
            // A reset count of -1 prints UNKNOWN instead of the number.
            frequencyBuilder.append(resetCount == -1 ? "UNKNOWN" : Integer.valueOf(resetCount));
            frequencyBuilder.append(" / Time=");
            CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", estimatedFrequency.timestamp, frequencyBuilder, " (Latest=");
            SampleTracker latestFrequency = frequencyErrorDetector.latest;
            // The Latest part lists the latest sample's state label, confidence and time,
            // separated by slashes. It closes the parenthesis opened by the appendTime suffix
            // above.
            str5 = sb8.append(frequencyBuilder.append(QualityStatus.label(latestFrequency.state)).append("/").append(latestFrequency.confidence).append("/")
                    .append(TimeFormat.format(latestFrequency.timestamp, "MM-dd.HH:mm:ss.SSS")).append(")").toString()).append('\n').toString();
        }
        if (gpsEngineManager.outOfSpecDetector != null) {
            LocationManagerController locationManagerController = gpsEngineManager.outOfSpecDetector;
            StringBuilder oosBuilder = new StringBuilder("[XO_OOS] Estimated state=");
            // The estimated and latest states are held in the controller's context and userInfo
            // fields and cast to CounterState. Any other type stored there throws
            // ClassCastException.
            CounterState estimatedOos = (CounterState) locationManagerController.context;
            oosBuilder.append(CodeNames.qualityName(estimatedOos.level));
            oosBuilder.append(" / Time=");
            CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", estimatedOos.timestamp, oosBuilder, " (Latest=");
            CounterState latestOos = (CounterState) locationManagerController.userInfo;
            str5 = str5 + oosBuilder.append(CodeNames.qualityName(latestOos.level)).append("/").append(TimeFormat.format(latestOos.timestamp, "MM-dd.HH:mm:ss.SSS")).append(")")
                    .toString() + "\n";
        }
        sb.append(str5);
        sb.append("\n8. NS-FLP Info\n");
        StringBuilder sb9 = new StringBuilder();
        sb9.append("[VER] ");
        sb9.append(LocationHelper.version);
        sb9.append(" / FeatureLevel=");
        sb9.append(LocationHelper.featureLevel);
        sb9.append("\n[BINDING] ");
        // BINDING is formatted from chipsetInfo.startTime, the same DeviceStatus read next for the
        // boot and country fields.
        sb9.append(TimeFormat.format(deviceManager.chipsetInfo.startTime, "MM-dd.HH:mm:ss.SSS"));
        sb9.append("\n[INIT] BootComplete=");
        DeviceStatus deviceStatus = deviceManager.chipsetInfo;
        sb9.append(deviceStatus.bootCompleted);
        sb9.append(" / LazyBoot=");
        sb9.append(LocationHelper.debugMode);
        sb9.append(" / CountryISO=");
        sb9.append(deviceStatus.countryIso);
        sb9.append("\n[CRASH] Count=");
        LocationManagerController locationManagerController2 = deviceManager.controller;
        // Stays -1 when the callback is null or the call fails. A RemoteException from the binder,
        // or a NoSuchMethodError from a callback class without that method, is logged and does not
        // stop the dump.
        int crashCount = -1;
        try {
            INSLocationCallback iNSLocationCallback = (INSLocationCallback) locationManagerController2.callback;
            if (iNSLocationCallback != null) {
                crashCount = iNSLocationCallback.getCrashCount();
            }
        } catch (RemoteException | NoSuchMethodError e) {
            FlpLog.error("LocationManagerController_FLP", "Failed to getCrashCount " + e);
        }
        sb9.append(crashCount);
        sb9.append(" / Time=");
        // Fetched in a separate call with the same -1 fallback, so a failure here does not discard
        // a crash count already obtained.
        long crashTime = -1L;
        try {
            INSLocationCallback iNSLocationCallback = (INSLocationCallback) locationManagerController2.callback;
            if (iNSLocationCallback != null) {
                crashTime = iNSLocationCallback.getCrashTime();
            }
        } catch (RemoteException | NoSuchMethodError e) {
            FlpLog.error("LocationManagerController_FLP", "Failed to getCrashTime " + e);
        }
        // The suffix starts the FEATURE line, so the crash time runs straight into the feature
        // flags.
        CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", crashTime, sb9, "\n[FEATURE] RequestMonitor=");
        sb9.append(LocationHelper.enabled);
        sb9.append(" / SensorHub=");
        sb9.append(LocationHelper.hasSensorHub);
        sb9.append(" / NfwProxy=");
        sb9.append(LocationHelper.nfwProxySupported);
        sb9.append(" / LDU=");
        sb9.append(LocationHelper.lduBinary);
        sb9.append(" / IZatService=");
        sb9.append(LocationHelper.izatSupported);
        sb9.append('\n');
        sb.append(sb9.toString());
        StringBuilder sb10 = new StringBuilder();
        sb10.append("[ETC] SCPM=");
        sb10.append(dataManager.getPolicyVersion());
        // TB is printed as the constant 5 on every dump.
        sb10.append(" / TB=5");
        // NV is printed only when qcChipset is set.
        if (LocationHelper.qcChipset) {
            sb10.append(" / NV=");
            sb10.append(LocationHelper.gpsEnabled);
        }
        sb10.append('\n');
        sb.append(sb10.toString());
        // currentEngine is dereferenced without a null check, so the MOTION line needs an engine
        // to be set.
        StopController stopController2 = gpsEngineManager.currentEngine;
        StringBuilder sb11 = new StringBuilder();
        sb11.append("[MOTION] Monitor=");
        sb11.append(stopController2.monitoring);
        sb11.append(" / Stopped=");
        sb11.append(stopController2.gpsStopped);
        sb11.append(" / Stationary=");
        // The stationary state goes through tristateName, while regState is appended as its raw
        // value.
        sb11.append(CodeNames.tristateName(stopController2.stationaryState));
        sb11.append(" / RegisterType=");
        sb11.append(stopController2.regState);
        sb11.append(" / LastST=");
        CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", stopController2.stationaryTime, sb11, " / LastMV=");
        sb11.append(TimeFormat.format(stopController2.movingTime, "MM-dd.HH:mm:ss.SSS"));
        sb.append(sb11);
        sb.append('\n');
        GmsLocationManagerService gmsLocationManagerService = (GmsLocationManagerService) registry.getManager(LogCategory.GMS);
        // The GMS manager's blocklist dump closes section 8, followed by a blank line.
        sb.append(gmsLocationManagerService.getBlocklistDump());
        sb.append("\n\n");
        sb.append("9. GMS Version Info\n");
        sb.append(packageInfoManager.getPackageVersion("com.google.android.gms"));
        sb.append("\n[Google Play Service on Boot] ");
        sb.append(LocationHelper.networkState);
        sb.append("\n\n");
        sb.append("10. Setting History\n");
        PollConfig pollConfig = settingManager.settingHistory;
        StringBuilder sb12 = new StringBuilder();
        // The deque holds LocationMode items. An empty one prints one placeholder line and skips
        // both the BOOT line and the loop.
        ConcurrentLinkedDeque concurrentLinkedDeque = pollConfig.defaults;
        if (concurrentLinkedDeque.isEmpty()) {
            sb12.append("- No Setting history\n");
        } else {
            // The first entry is the boot state and is printed separately
            LocationMode locationMode = (LocationMode) concurrentLinkedDeque.getFirst();
            // The first item prints as BOOT only when its source is 1. The loop below skips index
            // 0 whatever its source, so a first item with another source is not printed at all.
            if (locationMode.source == 1) {
                sb12.append("[BOOT] ");
                sb12.append(locationMode.locationMode ? "ENABLED " : "DISABLED ");
                sb12.append("{g=");
                sb12.append(locationMode.gps ? 1 : 0);
                sb12.append(",n=");
                sb12.append(locationMode.nlp ? 1 : 0);
                sb12.append(",t=");
                CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", locationMode.timestamp, sb12, "}\n");
            }
            // The loop holds the pollConfig monitor, so any writer that also locks pollConfig
            // waits until printing ends. The BOOT line above was read before the lock was taken.
            synchronized (pollConfig) {
                // The overflow note prints only when exactly 100 items are held at this moment.
                if (concurrentLinkedDeque.size() == 100) {
                    sb12.append(" - More operations but only 100 histories are printed - ");
                    sb12.append("\n");
                }
                // i2 is the current index and i3 the next one. Trace with four items: index 0 is
                // skipped, index 1 ends with three spaces because 1 plus 2 is odd, index 2 ends
                // with a newline because 4 is even, and index 3 ends with a newline because i3
                // equals size. The i2 plus 2 inside the condition only feeds the parity test,
                // since i2 is reset to i3 right after.
                int i2 = 0;
                for (ReportableItem reportableItem : (ConcurrentLinkedDeque<ReportableItem>) concurrentLinkedDeque) {
                    LocationMode locationMode2 = (LocationMode) reportableItem;
                    int i3 = i2 + 1;
                    if (i2 != 0) {
                        sb12.append("[");
                        sb12.append(TimeFormat.format(locationMode2.timestamp, "MM-dd.HH:mm:ss.SSS"));
                        sb12.append("] ");
                        sb12.append(locationMode2.locationMode ? "ENABLED " : "DISABLED ");
                        sb12.append("{g=");
                        sb12.append(locationMode2.gps ? 1 : 0);
                        sb12.append(",n=");
                        sb12.append(locationMode2.nlp ? 1 : 0);
                        sb12.append(",pkg=");
                        String str7 = locationMode2.packageName;
                        // Null package names and values print N/A, so every entry keeps the same
                        // field layout.
                        if (str7 == null) {
                            str7 = "N/A";
                        }
                        sb12.append(str7);
                        sb12.append(",val=");
                        String str8 = locationMode2.value;
                        if (str8 == null) {
                            str8 = "N/A";
                        }
                        sb12.append(str8);
                        sb12.append(",src=");
                        // triggerName turns the numeric source into the label printed after src.
                        sb12.append(CodeNames.triggerName(locationMode2.source));
                        sb12.append("}");
                        // Two entries per line; the last entry always ends the line
                        sb12.append((i3 == concurrentLinkedDeque.size() || (i2 = i2 + 2) % 2 == 0) ? "\n" : "   ");
                    }
                    i2 = i3;
                }
            }
        }
        sb.append(sb12);
        sb.append("\n11. Location Icon History\n");
        sb.append(settingManager.dumpLocationIcons());
        sb.append("\n12. Daily Location History\n");
        StringBuilder sb13 = new StringBuilder();
        HashSet hashSet = bigdataLogger.dailyLogs;
        if (hashSet.isEmpty()) {
            sb13.append("- No daily dump history\n");
        } else {
            // The set is copied into a list for sorting because a HashSet has no order. Reverse
            // natural order on the strings puts b before a, so higher-sorting lines come first.
            ArrayList arrayList = new ArrayList(hashSet);
            arrayList.sort(Collections.reverseOrder());
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                sb13.append((String) it.next());
                sb13.append("\n");
            }
        }
        sb.append(sb13);
        sb.append("\n13. Detection History\n");
        // buildReport and getSessionReport supply sections 13 and 14 whole, including their own
        // line breaks.
        sb.append(bigdataLogger.buildReport());
        sb.append("\n14. GNSS Session History\n");
        sb.append(fusedRequestManager.getSessionReport());
        // i4 holds the number of the first computed section: 15 when the command log is empty, or
        // 16 when section 15 goes to the extra command history.
        int i4 = 15;
        if (((BoundedLinkedList) apiUsageManager.commandLog.target).size() > 0) {
            i4 = 16;
            sb.append("\n15. GNSS Send Extra Command History\n");
            apiUsageManager.dumpCommands(sb);
        }
        // The report window is at most one day, since 86400000 ms is 24 hours. With 3600000 ms
        // since boot the window is 3600000. With 200000000 it is capped at 86400000.
        long min = Math.min(mElapsedRealTime, 86400000L);
        sb.append("\n");
        sb.append(i4);
        sb.append(". Pattern History");
        sb.append(dumpBuilder.buildGnssNlpStats(min, mElapsedRealTime));
        Context context = dumpBuilder.context;
        // The collector is built with mode 3, and only its current field is kept, cast to
        // SessionCounters. That one object feeds both the performance section and the NLP accuracy
        // summary.
        SessionCounters current = (SessionCounters) new LocationStatsCollector(context, min, mElapsedRealTime, 3).current;
        sb.append("\n");
        int i5 = i4 + 1;
        sb.append(i5);
        sb.append(". Performance History\n");
        sb.append(GnssDumpBuilder.formatStatsReport(current));
        sb.append("\n");
        int i6 = i5 + 1;
        sb.append(i6);
        sb.append(". Position Mode History\n");
        // A second collector with the same window but mode 4 produces the position mode report.
        sb.append(new LocationStatsCollector(context, min, mElapsedRealTime, 4).buildHistoryReport());
        sb.append("\n");
        // The NLP section takes i6 + 1, so i7 starts one past it. With no command history the
        // numbers run 15 Pattern, 16 Performance, 17 Position Mode, 18 NLP, and i7 is 19.
        int i7 = i6 + 2;
        sb.append(i6 + 1);
        sb.append(". Nlp Accuracy Summary\n");
        if (current.nlpAccuracyList.isEmpty()) {
            sb.append("- No NLP Accuracy info\n");
        } else {
            StringBuilder sb14 = new StringBuilder();
            // Each accuracy entry is written into sb14 through a ReportAppender, and sb14 joins
            // the report only after all entries are written.
            current.nlpAccuracyList.forEach(new ReportAppender(sb14, 0));
            sb.append(sb14.toString());
        }
        // The assert history is numbered and printed only for S.LSI (log mode 4, index 3), whose
        // "G" lines the GNSS assert detector records.
        if (app.brimevia.model.StateMapper.indexOf(StatusSingleton.INSTANCE.chipVendor) == 3) {
            // When shown, the assert history takes i7 and moves the counter on, so every later
            // section number shifts by one.
            sb.append("\n");
            int i8 = i7 + 1;
            sb.append(i7);
            sb.append(". GNSS Assert History\n");
            sb.append(assertManager.buildAssertSummary(min, mElapsedRealTime));
            i7 = i8;
        }
        // The NFW permission, low power mode, doze stationary and motion power sections always
        // print, each taking the next number in turn.
        sb.append("\n");
        int i9 = i7 + 1;
        sb.append(i7);
        sb.append(". NFW permission History\n");
        sb.append(settingManager.dumpNfwProxyHistory());
        sb.append("\n");
        int i10 = i9 + 1;
        sb.append(i9);
        sb.append(". Location Low Power Mode History\n");
        sb.append(settingManager.dumpLowPowerModeHistory());
        sb.append("\n");
        int i11 = i10 + 1;
        sb.append(i10);
        sb.append(". Doze Stationary History\n");
        sb.append(settingManager.dumpStationaryHistory());
        sb.append("\n");
        int i12 = i11 + 1;
        sb.append(i11);
        sb.append(". Motion Power Monitor History\n");
        sb.append(gpsEngineManager.dumpMonitorHistory());
        // The five sections from here on appear only when their manager reports content. Each one
        // shown takes i12 and advances it, so skipped sections leave no gap. For example, if only
        // car mode and mock provider history exist and i12 is 23, they print as 23 and 24 and Raw
        // Data becomes 25.
        if (settingManager.hasSettingsIgnoredHistory()) {
            sb.append("\n");
            int i13 = i12 + 1;
            sb.append(i12);
            sb.append(". Location Settings Ignored History\n");
            sb.append(settingManager.dumpSettingsIgnoredHistory());
            i12 = i13;
        }
        if (deviceManager.carModeHistory.size() > 0) {
            sb.append("\n");
            int i14 = i12 + 1;
            sb.append(i12);
            sb.append(". Car Mode History\n");
            deviceManager.appendCarModeHistory(sb);
            i12 = i14;
        }
        if (frameworkManager.hasMockProviderHistory()) {
            sb.append("\n");
            int i15 = i12 + 1;
            sb.append(i12);
            sb.append(". Mock Provider History\n");
            sb.append(frameworkManager.formatMockProviderHistory());
            i12 = i15;
        }
        if (fusedRequestManager.hasSummaryLines()) {
            sb.append("\n");
            int i16 = i12 + 1;
            sb.append(i12);
            sb.append(". Indoor(Predict) LongTTFF History \n");
            sb.append(fusedRequestManager.getSummaryLines());
            i12 = i16;
        }
        if (fusedRequestManager.hasNoteGpsHistory()) {
            sb.append("\n");
            int i17 = i12 + 1;
            sb.append(i12);
            sb.append(". NoteGps History \n");
            sb.append(fusedRequestManager.getNoteGpsHistoryText());
            i12 = i17;
        }
        sb.append("\n");
        // Raw Data always takes whatever number is left in i12 after the optional sections.
        sb.append(i12);
        sb.append(". Raw Data\n");
        sb.append("[Satellite]\n");
        String dumpSatelliteLog = gpsEngineManager.dumpSatelliteLog(mElapsedRealTime);
        // Each raw block replaces empty output with No history, so every bracketed label is
        // followed by some text.
        if (dumpSatelliteLog.isEmpty()) {
            dumpSatelliteLog = "No history\n";
        }
        sb.append(dumpSatelliteLog);
        sb.append("\n");
        sb.append("[Session-GNSS]\n");
        // Each raw block after Satellite has its own try. An exception prints Encoding error and
        // is recorded through recordCaughtCrash with the current time, the caller labels and the
        // formatted exception, and the remaining blocks still print. Errors are not caught here.
        try {
            // arrangeInvalidSessions runs before either deque is read, so both collections passed
            // to buildDumpData reflect its rearrangement.
            fusedRequestManager.arrangeInvalidSessions();
            ConcurrentLinkedDeque concurrentLinkedDeque2 = fusedRequestManager.invalidSessions;
            BoundedDeque boundedDeque = fusedRequestManager.sessions;
            // No history prints only when both the invalid and the valid deques are empty. If
            // either has entries, both go to buildDumpData with the window.
            if (concurrentLinkedDeque2.isEmpty() && boundedDeque.isEmpty()) {
                sb.append("No history\n");
            } else {
                sb.append(dumpBuilder.buildDumpData(min, mElapsedRealTime, concurrentLinkedDeque2, boundedDeque));
            }
        } catch (Exception e2) {
            sb.append("Encoding error\n");
            assertManager.recordCaughtCrash(mElapsedRealTime, "GpsSessionManager", "SessionRawDumpData", GnssDumpBuilder.formatException(e2), true);
        }
        sb.append("[Session-SUPL]\n");
        try {
            SuplManagerBase suplManagerBase = fusedRequestManager.suplManager;
            BoundedDeque boundedDeque2 = suplManagerBase != null ? suplManagerBase.sessions : null;
            // SUPL prints No history only when the manager or its deque is null. An empty deque is
            // still passed to dumpSessions, unlike the XTRA blocks, which also test isEmpty.
            if (boundedDeque2 == null) {
                sb.append("No history\n");
            } else {
                sb.append(GnssDumpBuilder.dumpSessions(boundedDeque2, min, mElapsedRealTime));
            }
        } catch (Exception e3) {
            sb.append("Encoding error\n");
            assertManager.recordCaughtCrash(mElapsedRealTime, "GpsSessionManager", "SuplRawDumpData", GnssDumpBuilder.formatException(e3), true);
        }
        sb.append("[Session-XTRA]\n");
        try {
            // timedXtra here and xtraStats below are separate XtraManager fields, rendered with
            // the same dumpSessions call and window.
            XtraManager xtraManager = fusedRequestManager.timedXtra;
            BoundedDeque boundedDeque3 = xtraManager != null ? xtraManager.sessions : null;
            if (boundedDeque3 == null || boundedDeque3.isEmpty()) {
                sb.append("No history\n");
            } else {
                sb.append(GnssDumpBuilder.dumpSessions(boundedDeque3, min, mElapsedRealTime));
            }
        } catch (Exception e4) {
            sb.append("Encoding error\n");
            assertManager.recordCaughtCrash(mElapsedRealTime, "GpsSessionManager", "XtraRawDumpData", GnssDumpBuilder.formatException(e4), true);
        }
        // The IZAT_XTRA block appears only when izatSupported is set. The same flag is printed as
        // IZatService in the FEATURE line.
        if (LocationHelper.izatSupported) {
            sb.append("[Session-IZAT_XTRA]\n");
            try {
                XtraManager xtraManager2 = fusedRequestManager.xtraStats;
                BoundedDeque boundedDeque4 = xtraManager2 != null ? xtraManager2.sessions : null;
                if (boundedDeque4 == null || boundedDeque4.isEmpty()) {
                    sb.append("No history\n");
                } else {
                    sb.append(GnssDumpBuilder.dumpSessions(boundedDeque4, min, mElapsedRealTime));
                }
            } catch (Exception e5) {
                sb.append("Encoding error\n");
                assertManager.recordCaughtCrash(mElapsedRealTime, "GpsSessionManager", "IzatXtraRawDumpData", GnssDumpBuilder.formatException(e5), true);
            }
        }
        sb.append("[Network]\n");
        try {
            // The network, setting, LPM, application and NLP blocks follow one pattern: a range
            // dump over min and now, empty text replaced by No history, and any failure recorded
            // under its own manager and block name.
            String dumpRecords = flpNetworkManager.dumpRecords(min, mElapsedRealTime);
            if (dumpRecords.isEmpty()) {
                dumpRecords = "No history\n";
            }
            sb.append(dumpRecords);
        } catch (Exception e6) {
            sb.append("Encoding error\n");
            assertManager.recordCaughtCrash(mElapsedRealTime, "NetworkManager", "NetworkRawDumpData", GnssDumpBuilder.formatException(e6), true);
        }
        sb.append("[Setting]\n");
        try {
            String formatRange = settingManager.formatRange(min, mElapsedRealTime);
            if (formatRange.isEmpty()) {
                formatRange = "No history\n";
            }
            sb.append(formatRange);
        } catch (Exception e7) {
            sb.append("Encoding error\n");
            assertManager.recordCaughtCrash(mElapsedRealTime, "SettingManager", "SettingRawDumpData", GnssDumpBuilder.formatException(e7), true);
        }
        sb.append("[LPM]\n");
        try {
            String formatHistory = TimeFormat.formatHistory(settingManager.lowPowerModeEntries, min, mElapsedRealTime);
            if (formatHistory.isEmpty()) {
                formatHistory = "No history\n";
            }
            sb.append(formatHistory);
        } catch (Exception e8) {
            sb.append("Encoding error\n");
            assertManager.recordCaughtCrash(mElapsedRealTime, "SettingManager", "LPMRawDumpData", GnssDumpBuilder.formatException(e8), true);
        }
        sb.append("[Application]\n");
        try {
            String dumpBatchedRequests = requestManager.dumpBatchedRequests(min, mElapsedRealTime);
            if (dumpBatchedRequests.isEmpty()) {
                dumpBatchedRequests = "No history\n";
            }
            sb.append(dumpBatchedRequests);
        } catch (Exception e9) {
            sb.append("Encoding error\n");
            assertManager.recordCaughtCrash(mElapsedRealTime, "RequestManager", "getApplicationHistoryRawData", GnssDumpBuilder.formatException(e9), true);
        }
        sb.append("[NLP]\n");
        try {
            String nlpErrorHistoryRawData = frameworkManager.getNlpErrorHistoryRawData(min, mElapsedRealTime);
            if (nlpErrorHistoryRawData.isEmpty()) {
                nlpErrorHistoryRawData = "No history\n";
            }
            sb.append(nlpErrorHistoryRawData);
        } catch (Exception e10) {
            sb.append("Encoding error\n");
            String formatException = GnssDumpBuilder.formatException(e10);
            assertManager.recordCaughtCrash(mElapsedRealTime, "LocFrameworkManager", "getNlpErrorHistoryRawData", formatException, true);
        }
        // Nothing reaches pw before this line. An exception thrown outside the guarded raw-data
        // blocks therefore ends the dump with no report written.
        pw.append(sb.toString());
        FlpLog.info("NSMonitorService_FLP", "Success to write dumpstate !!");
    }

    /**
     * Each call returns a new GnssLocationManager built on the worker looper with this service as
     * host, so workerThread must already be running.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        FlpLog.info("NSMonitorService_FLP", "onBind called " + intent);
        // onCreate already loads the version, so this reload runs only if the value reads UNKNOWN
        // when a bind arrives.
        if ("UNKNOWN".equals(LocationHelper.version)) {
            LocationHelper.version = this.context.getResources().getString(R.string.version_active);
        }
        AssertManager assertManager = (AssertManager) ManagerRegistry.provider.getManager(this.context).getManager(LogCategory.ASSERT);
        FlpLog.info("AssertManager_FLP", "Initialize to handle the uncaughtException");
        // The default handler is replaced on every bind. The new UncaughtExceptionLogger is given
        // the assert manager and is used by any thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger(assertManager));
        return new GnssLocationManager(this.context, this.workerThread.getLooper(), this);
    }

    @Override
    public final void onCreate() {
        // The application context is stored, not the service itself. It must be set first because
        // the version lookup and the handler below both read it.
        this.context = getApplicationContext();
        LocationHelper.version = this.context.getResources().getString(R.string.version_active);
        FlpLog.info("NSMonitorService_FLP", "NSMonitorService onCreate called, ver " + LocationHelper.version);

        this.workerThread = new HandlerThread("PrimaryWorkingThread_FLP");
        // The thread must be started before getLooper, because HandlerThread returns a null looper
        // for a thread that has not started.
        this.workerThread.start();

        // The handler, and the dailyLogStore that dump reads from it, exist only after this line.
        this.handler = new LocationHandler(this.context, this.workerThread.getLooper());
    }

    @Override
    public final void onDestroy() {
        FlpLog.error("NSMonitorService_FLP", "Service onDestroy is called, runFinalization");
        // runFinalization runs pending finalizers before the worker thread is told to stop.
        System.runFinalization();
        // quitSafely lets messages that are already due run, and drops those scheduled for later.
        // The handler field is not cleared.
        this.workerThread.quitSafely();
    }
}
