/*
 * Runs on a given Looper as the hub of a location-statistics service. The constructor builds a
 * manager for each LogCategory ordinal from 0 to 13 into the shared ManagerRegistry map, gives
 * every manager that full map, and starts two timers that re-post themselves. Message 2 fires
 * hourly, the first time after 25 hours, and applies a LocationEventDispatcher to every manager.
 * Message 1 polls each minute. Once 24 hours of elapsed realtime have passed since the
 * BigdataLogger start time, it reads the managers' daily counters into keyed string maps, wraps
 * each map in a LogEntry, resets many of the counters it reported, dispatches the entries and
 * records the new start time. All time arithmetic uses SystemClock.elapsedRealtime milliseconds.
 */
package app.gnss;

import flp.state.DatabaseLoader;

import app.control.EventDispatcher;
import app.control.LocationStatsCollector;
import app.control.LsiMessageHandler;
import app.control.ProviderRecordCollector;
import app.control.ProviderUsageInfo;
import app.control.RecordCollector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.session.FlpLog;

import com.google.android.gms.location.internal.GmsLocationManagerService;
import com.sec.location.nsflp2.manager.ApiUsageManager;
import com.sec.location.nsflp2.manager.AssertManager;
import com.sec.location.nsflp2.manager.DataManager;
import com.sec.location.nsflp2.manager.DeviceManager;
import com.sec.location.nsflp2.manager.FlpEventManager;
import com.sec.location.nsflp2.manager.FrameworkManager;
import com.sec.location.nsflp2.manager.FusedRequestManager;
import com.sec.location.nsflp2.manager.GnssEngineManager;
import com.sec.location.nsflp2.manager.ManagerBase;
import com.sec.location.nsflp2.manager.ManagerProvider;
import com.sec.location.nsflp2.manager.ManagerRegistry;
import com.sec.location.nsflp2.manager.NetworkManager;
import com.sec.location.nsflp2.manager.NonFrameworkManager;
import com.sec.location.nsflp2.manager.PackageInfoManager;
import com.sec.location.nsflp2.manager.RequestManager;
import com.sec.location.nsflp2.manager.SettingManager;

import app.filter.DefaultConfig;
import app.brimevia.NamedApi;
import app.brimevia.bigdata.BigdataLogger;
import app.brimevia.bigdata.LogEntry;
import app.brimevia.model.DeviceStatus;
import app.brimevia.model.LocationFeature;
import app.brimevia.model.LocationPolicy;
import app.brimevia.model.LogCategory;
import app.brimevia.model.StateMapper;
import app.brimevia.model.StatusSingleton;
import app.brimevia.model.TimeFormat;
import app.log.CodeNames;
import gnss.GnssConfigParser;
import gps.utlog.LocationManagerController;
import gnss2.GnssStats;
import gnss2.SessionCounters;
import R.CounterState;
import R.QualityStatus;
import R.SampleTracker;
import R.SensorReading;
import locationhelper.LocationHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Handler whose messages drive both timers. Each message is handled on the Looper passed to the
 * constructor, so the manager counters read and reset in handleMessage are touched on that
 * Looper's thread.
 */
public final class LocationHandler extends Handler {
    /**
     * Kept for handleMessage, which uses it to look up the ManagerRegistry and to build the daily
     * LocationStatsCollector instances.
     */
    public final Context appContext;
    /**
     * Its startTime gates the daily report in handleMessage and is advanced after each report, and
     * its dailyLogs set is saved through its prefs. The same instance is given to the request,
     * assert and fused-request managers.
     */
    public final BigdataLogger dailyLogStore;
    /**
     * Created here and passed only to FusedRequestManager.
     */
    public final LsiMessageHandler serviceRegistry;
    /**
     * One LocationManagerController shared by the request, device, GNSS-engine, setting, assert
     * and data managers.
     */
    public final LocationManagerController statsHolder;

    public LocationHandler(Context context, Looper looper) {
        super(looper);
        this.appContext = context;
        FlpLog.debug("Constructor");
        this.dailyLogStore = new BigdataLogger(context);
        LocationHelper.checkNonNullParameter(context, "mAppContext");
        LsiMessageHandler lsiMessageHandler = new LsiMessageHandler();
        this.serviceRegistry = lsiMessageHandler;
        this.statsHolder = new LocationManagerController(context);
        // Reading the decimalFormat makes sure TimeFormat is initialised before the package lists are parsed.
        DecimalFormat decimalFormat = TimeFormat.decimalFormat;
        // The package sets in LocationPolicy are static, so this guard makes the parse run once
        // per process even if several handlers are constructed. Each set is replaced by the result
        // of parsing it.
        if (!LocationPolicy.sInitialized) {
            LocationPolicy.primaryEncodedSet = TimeFormat.parsePackages(LocationPolicy.primaryEncodedSet);
            LocationPolicy.secondaryEncodedSet = TimeFormat.parsePackages(LocationPolicy.secondaryEncodedSet);
            LocationPolicy.tertiaryEncodedSet = TimeFormat.parsePackages(LocationPolicy.tertiaryEncodedSet);
            LocationPolicy.quaternaryEncodedSet = TimeFormat.parsePackages(LocationPolicy.quaternaryEncodedSet);
            LocationPolicy.extendedPrimarySet = TimeFormat.parsePackages(LocationPolicy.extendedPrimarySet);
            LocationPolicy.sInitialized = true;
        }
        // The registry comes from the shared provider, so the map filled below is the same one
        // that handleMessage later reads through getManager.
        ManagerRegistry manager = ManagerRegistry.provider.getManager(context);
        LocationHelper.checkNonNullParameter(looper, "looper");
        // managers is the registry's own map, so filling it here fills the registry directly.
        HashMap<LogCategory, ManagerBase> hashMap = manager.managers;
        // Clearing drops managers left from an earlier construction, so that each category key
        // holds only a manager built by this call.
        if (!hashMap.isEmpty()) {
            hashMap.clear();
        }
        // The switch keys on ordinal numbers while each case puts a fixed LogCategory key.
        // Reordering or inserting enum constants changes which case runs on each pass but not the
        // key stored. Ordinals above 13 match no case and get no manager.
        for (LogCategory logCategory : LogCategory.values()) {
            int ordinal = logCategory.ordinal();
            Context managerContext = manager.context;
            switch (ordinal) {
                case 0:
                    RequestManager requestManager = new RequestManager(managerContext, this.dailyLogStore, this.statsHolder, looper);
                    hashMap.put(LogCategory.REQUEST, requestManager);
                    break;
                case 1:
                    DeviceManager deviceManager = new DeviceManager(managerContext, this.statsHolder, looper);
                    hashMap.put(LogCategory.DEVICE, deviceManager);
                    break;
                case 2:
                    NetworkManager flpNetworkManager = new NetworkManager(managerContext, looper);
                    hashMap.put(LogCategory.NETWORK, flpNetworkManager);
                    break;
                case 3:
                    PackageInfoManager packageInfoManager = new PackageInfoManager(managerContext, looper);
                    hashMap.put(LogCategory.PACKAGE, packageInfoManager);
                    break;
                case 4:
                    GnssEngineManager gnssEngineManager = new GnssEngineManager(managerContext, this.statsHolder, looper);
                    hashMap.put(LogCategory.GNSS_ENGINE, gnssEngineManager);
                    break;
                case 5:
                    FrameworkManager fusedLocationMonitor = new FrameworkManager(managerContext, looper);
                    hashMap.put(LogCategory.LOC_FRAMEWORK, fusedLocationMonitor);
                    break;
                case 6:
                    SettingManager settingManager = new SettingManager(managerContext, this.statsHolder, looper);
                    hashMap.put(LogCategory.SETTING, settingManager);
                    break;
                case 7:
                    AssertManager assertManager = new AssertManager(managerContext, this.dailyLogStore, this.statsHolder, looper);
                    hashMap.put(LogCategory.ASSERT, assertManager);
                    break;
                case 8:
                    // The data manager is the only one built with extra helpers: a DatabaseLoader,
                    // and a GnssConfigParser wrapping a LocationStatsCollector whose current and
                    // store fields hold two NamedApi instances.
                    DatabaseLoader databaseLoader = new DatabaseLoader(managerContext);
                    LocationStatsCollector locationStatsCollector = new LocationStatsCollector();
                    locationStatsCollector.current = new NamedApi(managerContext, "ConfigurationApi");
                    locationStatsCollector.store = new NamedApi(managerContext, "RegistrationApi");
                    GnssConfigParser gnssConfigParser = new GnssConfigParser(managerContext, locationStatsCollector);
                    DataManager dataManager = new DataManager(managerContext, this.statsHolder, looper, databaseLoader, gnssConfigParser);
                    hashMap.put(LogCategory.DATA, dataManager);
                    break;
                case 9:
                    FlpEventManager flpEventManager = new FlpEventManager(managerContext, looper);
                    hashMap.put(LogCategory.EVENT, flpEventManager);
                    break;
                case 10:
                    // Only this manager receives serviceRegistry.
                    FusedRequestManager fusedRequestManager = new FusedRequestManager(managerContext, this.dailyLogStore, this.serviceRegistry, looper);
                    hashMap.put(LogCategory.SESSION, fusedRequestManager);
                    break;
                case 11:
                    NonFrameworkManager expiringDataManager = new NonFrameworkManager(managerContext, looper);
                    hashMap.put(LogCategory.NON_FRAMEWORK, expiringDataManager);
                    break;
                case 12:
                    GmsLocationManagerService gmsLocationManagerService = new GmsLocationManagerService(managerContext, looper);
                    hashMap.put(LogCategory.GMS, gmsLocationManagerService);
                    break;
                case 13:
                    ApiUsageManager apiUsageManager = new ApiUsageManager(managerContext, looper);
                    hashMap.put(LogCategory.API_USAGE, apiUsageManager);
                    break;
            }
        }
        // Every manager is handed the complete map only after all of them are built, so each can
        // reach the others through it. Passing the map inside the loop would give early managers a
        // partly filled map.
        Collection values = hashMap.values();
        LocationHelper.requireNonNullMessage(values, "<get-values>(...)");
        Iterator it = values.iterator();
        while (it.hasNext()) {
            ((ManagerBase) it.next()).setAllServiceManagerMap(hashMap);
        }
        // Starts the one-minute daily-log poll; handleMessage re-posts message 1 after each poll.
        sendEmptyMessageDelayed(1, 60000L);
        // The first hourly pass waits 90,000,000 ms, which is 25 hours; after that, handleMessage
        // re-posts message 2 every hour.
        sendEmptyMessageDelayed(2, 90000000L);
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        // Read once, so that every delta and reset in this call uses the same instant, for example
        // the activated-time additions and the new logger start time.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        int what = message.what;
        ManagerProvider managerProvider = ManagerRegistry.provider;
        Context context = this.appContext;
        // Any what other than 1 or 2 is dropped without re-posting.
        if (what != 1) {
            if (what != 2) {
                return;
            }
            // Fetched again from the provider on every run, so the hourly pass uses whatever map
            // the registry holds at that moment.
            Collection values = managerProvider.getManager(context).managers.values();
            LocationHelper.requireNonNullMessage(values, "<get-values>(...)");
            ((Collection) values).forEach(new LocationEventDispatcher(0, elapsedRealtime));
            // 3,600,000 ms is one hour.
            sendEmptyMessageDelayed(2, 3600000L);
            return;
        }
        FlpLog.debug("Check if daily logging time, current=" + elapsedRealtime);
        BigdataLogger bigdataLogger = this.dailyLogStore;
        // Runs only when at least 86,400,000 ms (24 hours) have passed since startTime. With
        // startTime 1,000, a poll at 86,401,000 gives 86,400,000 and runs the report, while a poll
        // at 86,400,999 gives 86,399,999 and waits for the next minute. Because polling is per
        // minute, the report starts up to about a minute after the window ends.
        if (elapsedRealtime - bigdataLogger.startTime >= 86400000) {
            // Collects entries in this order: NSLP, ADLP, NSPE, history rows, mode-4 rows,
            // per-package usage rows and the optional XOER entry. They are dispatched in that
            // order at the end.
            ArrayList logEntries = new ArrayList();
            ManagerRegistry manager = managerProvider.getManager(context);
            Collection managerValues = manager.managers.values();
            LocationHelper.requireNonNullMessage(managerValues, "<get-values>(...)");
            // Mode 1 of LocationEventDispatcher runs on every manager before any counter is read
            // here; mode 2 runs after dispatch near the end.
            managerValues.forEach(new LocationEventDispatcher(1, elapsedRealtime));
            Context nslpContext = this.appContext;
            LocationFeature nslpFeature = LocationFeature.NSLP;
            // The cast a few lines below requires this collector, built with a 24-hour window
            // ending now and mode 2, to hold a GnssStats in current.
            LocationStatsCollector locationStatsCollector = new LocationStatsCollector(nslpContext, 86400000L, elapsedRealtime, 2);
            HashMap nslpData = new HashMap();
            // StatusSingleton.INSTANCE supplies the chip vendor and chip info for both NSLP and
            // NSPE, and the boot time for NSLP.
            DeviceStatus deviceStatus = StatusSingleton.INSTANCE;
            nslpData.put("NCHVD", StateMapper.vendorName(deviceStatus.chipVendor));
            nslpData.put("NCHIF", String.valueOf(deviceStatus.chipInfo));
            Object statsObject = locationStatsCollector.current;
            StringBuilder sb = new StringBuilder();
            GnssStats gnssStats = (GnssStats) statsObject;
            sb.append(gnssStats.sessions);
            sb.append("");
            nslpData.put("NGNSC", sb.toString());
            nslpData.put("NGNRT", TimeFormat.formatDuration(gnssStats.totalRuntime));
            nslpData.put("NIDRT", TimeFormat.formatDuration(gnssStats.indoorRuntime));
            nslpData.put("NSORT", TimeFormat.formatDuration(gnssStats.screenOffRuntime));
            nslpData.put("NEORT", TimeFormat.formatDuration(gnssStats.motionStopTime));
            // The two navigation keys are present only on a foldable device, so readers of this entry
            // must allow them to be missing.
            if (LocationHelper.foldable) {
                nslpData.put("NNVRT", TimeFormat.formatDuration(gnssStats.naviTotalRuntime));
                nslpData.put("NFCRT", TimeFormat.formatDuration(gnssStats.naviClosedRuntime));
            }
            nslpData.put("NSTGT", TimeFormat.formatDuration(gnssStats.gpsSetting));
            nslpData.put("NSTNT", TimeFormat.formatDuration(gnssStats.nlpSetting));
            nslpData.put("NTFPN", gnssStats.topPkgFg + "");
            nslpData.put("NTFRT", TimeFormat.formatDuration(gnssStats.topPkgFgSeconds));
            nslpData.put("NTBPN", gnssStats.topPkgBg + "");
            nslpData.put("NTBRT", TimeFormat.formatDuration(gnssStats.topPkgBgSeconds));
            // Boot time is formatted with month and day only, unlike the year-qualified XTRA and
            // IZAT times in NSPE.
            nslpData.put("BOOT", TimeFormat.format(deviceStatus.bootCompleteTime, "MM-dd.HH:mm:ss.SSS"));
            nslpData.put("NLRCW", gnssStats.wifiCount + "");
            nslpData.put("NLRCC", gnssStats.cellCount + "");
            nslpData.put("NLRCG", gnssStats.gmsCount + "");
            nslpData.put("TNUA", gnssStats.topNlpPackage);
            nslpData.put("GEPT", TimeFormat.formatDuration(gnssStats.gpsFixDuration));
            nslpData.put("NBGRT", gnssStats.recentLocationCount + "");
            nslpData.put("TNUAC", gnssStats.indoorScreenOffSession + "");
            nslpData.put("NGFRT", TimeFormat.formatDuration(gnssStats.indoorScreenOffDuration));
            nslpData.put("NTMPN", gnssStats.indoorScreenOffTopPackage + "");
            nslpData.put("NATFS", gnssStats.jammerSessionCount + "");
            nslpData.put("NMTFS", TimeFormat.formatDuration(gnssStats.jammerRuntime));
            // The XO error state is read from the GNSS-engine manager's outOfSpecDetector, whose
            // callback must be a CounterState. When the detector is null, the NFLRT key is left
            // out.
            GnssEngineManager gnssEngineManager = (GnssEngineManager) managerProvider.getManager(nslpContext).getManager(LogCategory.GNSS_ENGINE);
            LocationManagerController locationManagerController = gnssEngineManager.outOfSpecDetector;
            if (locationManagerController != null) {
                CounterState counterState = (CounterState) locationManagerController.callback;
                nslpData.put("NFLRT", CodeNames.toBit(counterState.level));
                // After reading, the state is reset to timestamp 0 and level 1, so the next day's
                // report starts from that level.
                counterState.timestamp = 0L;
                counterState.level = 1;
            }
            DeviceManager deviceManager = (DeviceManager) managerProvider.getManager(nslpContext).getManager(LogCategory.DEVICE);
            // NFSRT is written only while ftQualTime is not -1.
            if (deviceManager.ftQualTime != -1) {
                nslpData.put("NFSRT", deviceManager.ftQualIndicator + "");
            }
            StringBuilder nslpLog = new StringBuilder("BigData[");
            nslpLog.append(nslpFeature);
            nslpLog.append("] : Chip vendor=");
            // Each call's result is the second argument of the call around it. The innermost call,
            // with NCHVD and "/Chip Info=", runs first and the outermost, with NFSRT, runs last,
            // so adding a key means wrapping one more call around the outside. This debug line
            // covers only part of the map: BOOT, GEPT, NBGRT and the two navigation keys are not
            // in it, but they are still in the entry.
            FlpLog.debug(nslpLog.append((String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog,
                    (String) CodeNames.appendAndGet(nslpLog, (String) nslpData.get("NCHVD"), "/Chip Info=", nslpData, "NCHIF"), "/Count=",
                    nslpData, "NGNSC"), "/Time=", nslpData, "NGNRT"), "/Indoor Time=", nslpData, "NIDRT"), "/ScreenOff Time=", nslpData,
                    "NSORT"), "/MotionStop Time=", nslpData, "NEORT"), "/GPS_SET=", nslpData, "NSTGT"), "/NLP_SET=", nslpData,
                    "NSTNT"), "/KEY_TOP_FOREGROUND_PACKAGE_NAME=", nslpData, "NTFPN"),
                    "/KEY_TOP_FOREGROUND_RUNNING_TIME=", nslpData, "NTFRT"), "/KEY_TOP_BACKGROUND_PACKAGE_NAME=", nslpData,
                    "NTBPN"), "/KEY_TOP_BACKGROUND_RUNNING_TIME=", nslpData, "NTBRT"),
                    "/KEY_NETWORK_LOCATION_REPORTED_COUNT_WIFI=", nslpData, "NLRCW"),
                    "/KEY_NETWORK_LOCATION_REPORTED_COUNT_CELL=", nslpData, "NLRCC"),
                    "/KEY_NETWORK_LOCATION_REPORTED_COUNT_GMSFUSED=", nslpData, "NLRCG"), "/KEY_TOP_NLP_USING_APP=", nslpData,
                    "TNUA"), "/KEY_SCREEN_OFF_INDOOR_SESSION_COUNT=", nslpData, "TNUAC"),
                    "/KEY_SCREEN_OFF_INDOOR_SESSION_DURATION=", nslpData, "NGFRT"),
                    "/KEY_SCREEN_OFF_INDOOR_TOP_PACKAGE_NAME=", nslpData, "NTMPN"),
                    "/KEY_DETECTED_JAMMER_SESSION_COUNT=", nslpData, "NATFS"), "/KEY_DETECTED_JAMMER_DURATION=", nslpData,
                    "NMTFS"), "/KEY_XO_OUT_OF_SPEC_ERROR_STATE=", nslpData, "NFLRT"), "/KEY_XO_FIELD_CAL_QUALITY_IND=",
                    nslpData, "NFSRT")).toString());
            logEntries.add(new LogEntry(nslpFeature, nslpData));
            LocationFeature adlpFeature = LocationFeature.ADLP;
            HashMap adlpData = new HashMap();
            // ADLP carries three durations from the same GnssStats snapshot used for NSLP.
            adlpData.put("OTRT", TimeFormat.formatDuration(gnssStats.longSessionRuntime));
            adlpData.put("INRT", TimeFormat.formatDuration(gnssStats.intervalRuntime));
            adlpData.put("TRRT", TimeFormat.formatDuration(gnssStats.trackingRuntime));
            StringBuilder adlpLog = new StringBuilder("BigData[");
            adlpLog.append(adlpFeature);
            adlpLog.append("] : Over 10secs running time=");
            // Same nesting as the NSLP debug line, with OTRT first and TRRT last.
            FlpLog.debug(adlpLog.append((String) CodeNames.appendAndGet(adlpLog,
                    (String) CodeNames.appendAndGet(adlpLog, (String) adlpData.get("OTRT"), "Invalid running time=", adlpData, "INRT"),
                    "Tracking running time=", adlpData, "TRRT")).toString());
            logEntries.add(new LogEntry(adlpFeature, adlpData));
            Context nspeContext = this.appContext;
            LocationFeature nspeFeature = LocationFeature.NSPE;
            // The cast below requires this mode-3 collector to hold SessionCounters in current.
            LocationStatsCollector nspeStatsCollector = new LocationStatsCollector(nspeContext, 86400000L, elapsedRealtime, 3);
            HashMap nspeData = new HashMap();
            // The chip vendor code doubles as the log mode, which selects the SUPL trigger count
            // and whether a secondary result is computed below.
            int logMode = deviceStatus.chipVendor;
            nspeData.put("CHVD", StateMapper.vendorName(logMode));
            nspeData.put("CHIF", String.valueOf(deviceStatus.chipInfo));
            // SPSV comes from the data manager's policy version, reusing the registry fetched at
            // the start of this branch.
            nspeData.put("SPSV", String.valueOf(((DataManager) manager.getManager(LogCategory.DATA)).getPolicyVersion()));
            Object countersObject = nspeStatsCollector.current;
            StringBuilder countBuilder = new StringBuilder();
            SessionCounters sessionCounters = (SessionCounters) countersObject;
            countBuilder.append(sessionCounters.sessionCount);
            countBuilder.append("");
            nspeData.put("TGSC", countBuilder.toString());
            // OAVTF passes the summed counts and the summed durations of the both, first-only and
            // neither buckets to TimeFormat.average, in the same argument order that LTAT uses for
            // fix sessions.
            nspeData.put("OAVTF", TimeFormat.average(sessionCounters.bothCount + sessionCounters.firstOnlyCount + sessionCounters.neitherCount, sessionCounters.bothDuration + sessionCounters.firstOnlyDuration + sessionCounters.neitherDuration) + "");
            // The four count and duration pairs cover every combination of the two boolean
            // arguments.
            nspeData.put("OFSSC", sessionCounters.getCount(true, true) + "");
            nspeData.put("OFSAT", sessionCounters.getDuration(true, true) + "");
            nspeData.put("OFOSC", sessionCounters.getCount(true, false) + "");
            nspeData.put("OFOAT", sessionCounters.getDuration(true, false) + "");
            nspeData.put("ONSSC", sessionCounters.getCount(false, true) + "");
            nspeData.put("ONSAD", sessionCounters.getDuration(false, true) + "");
            nspeData.put("ONOSC", sessionCounters.getCount(false, false) + "");
            nspeData.put("ONOAD", sessionCounters.getDuration(false, false) + "");
            nspeData.put("IFSC", sessionCounters.flaggedSessionCount + "");
            nspeData.put("IFAT", sessionCounters.getSessionTime(true) + "");
            nspeData.put("INSC", sessionCounters.unflaggedSessionCount + "");
            nspeData.put("INAD", sessionCounters.getSessionTime(false) + "");
            nspeData.put("UKSC", sessionCounters.singleStateSessionCount + "");
            nspeData.put("MSSC", sessionCounters.unmatchedSessionCount + "");
            nspeData.put("TEC", sessionCounters.tunnelCount + "");
            nspeData.put("LTRC", sessionCounters.longTunnelCount + "");
            nspeData.put("SPTC", sessionCounters.suplSessionCount + "");
            nspeData.put("SSTC", sessionCounters.suplTriggerCount + "");
            nspeData.put("SPSC", sessionCounters.suplTriggerSuccessCount + "");
            // The trigger count comes from suplSessionCount, except in log mode 2, where
            // suplTriggerCount is used.
            int triggerCount = sessionCounters.suplSessionCount;
            if (logMode == 2) {
                triggerCount = sessionCounters.suplTriggerCount;
            }
            // The placeholder result is turned into a summary. Zero triggers gives
            // "Never_triggered", and triggers equal to suplTriggerSuccessCount gives "Never_failed". Any
            // other case keeps the placeholder. This writes to the counters object itself.
            String primaryPackage = sessionCounters.suplTriggerTopError;
            // Stays NO_SUPL_ERROR for every log mode other than 2 and 3, because only that branch
            // replaces it.
            String secondaryResult = "NO_SUPL_ERROR";
            if ("NO_SUPL_ERROR".equals(primaryPackage)) {
                // For example, a placeholder with 5 triggers and 5 successes becomes Never_failed,
                // while 5 triggers and 3 successes keep NO_SUPL_ERROR. Because the field itself is
                // rewritten, a later report sees a value that is not the placeholder and does not
                // derive it again unless other code resets the field.
                if (triggerCount == 0) {
                    sessionCounters.suplTriggerTopError = "Never_triggered";
                } else if (triggerCount == sessionCounters.suplTriggerSuccessCount) {
                    sessionCounters.suplTriggerTopError = "Never_failed";
                }
            }
            // SPMFR takes the field after any rewrite above; SPFRC is its count as stored.
            nspeData.put("SPMFR", sessionCounters.suplTriggerTopError);
            nspeData.put("SPFRC", sessionCounters.suplTriggerTopErrorCount + "");
            // Only log modes 2 and 3 compute a secondary result. The same Never_triggered /
            // Never_failed rule applies, based on suplSessionCount.
            if (logMode == 2 || logMode == 3) {
                String secondaryPackage = sessionCounters.suplTopError;
                // Unlike the primary check, this compares suplSessionCount with suplTriggerCount
                // rather than with a success count.
                if ("NO_SUPL_ERROR".equals(secondaryPackage)) {
                    int fixCount = sessionCounters.suplSessionCount;
                    if (fixCount == 0) {
                        sessionCounters.suplTopError = "Never_triggered";
                    } else if (fixCount == sessionCounters.suplTriggerCount) {
                        sessionCounters.suplTopError = "Never_failed";
                    }
                }
                secondaryResult = sessionCounters.suplTopError;
            }
            // SDMFR gets the secondary result, which is the placeholder in modes other than 2 and
            // 3, while SDFRC is written from suplTopErrorCount in every mode.
            nspeData.put("SDMFR", secondaryResult);
            nspeData.put("SDFRC", sessionCounters.suplTopErrorCount + "");
            nspeData.put("XTTC", sessionCounters.xtraDownloadCount + "");
            nspeData.put("XTSC", sessionCounters.xtraDownloadSuccessCount + "");
            // XTRA download results follow the placeholder rule with their own NO_XTRA_ERROR
            // marker, comparing the download count with the success count: 0 downloads give
            // Never_triggered, and 4 of 4 successful give Never_failed.
            if ("NO_XTRA_ERROR".equals(sessionCounters.xtraTopError)) {
                int tertiaryTriggers = sessionCounters.xtraDownloadCount;
                if (tertiaryTriggers == 0) {
                    sessionCounters.xtraTopError = "Never_triggered";
                } else if (tertiaryTriggers == sessionCounters.xtraDownloadSuccessCount) {
                    sessionCounters.xtraTopError = "Never_failed";
                }
            }
            nspeData.put("XTMFR", sessionCounters.xtraTopError);
            nspeData.put("XTFRC", sessionCounters.xtraTopErrorCount + "");
            // A null data type is reported as UNKNOWN rather than left out, so XSDT and XFDT are
            // both present whenever this flag is set.
            if (LocationHelper.lsiChipset) {
                nspeData.put("LXST", TimeFormat.format(sessionCounters.xtraLastSuccessTime, "yyyy-MM-dd.HH:mm:ss.SSS"));
                nspeData.put("LXFT", TimeFormat.format(sessionCounters.xtraLastFailTime, "yyyy-MM-dd.HH:mm:ss.SSS"));
                nspeData.put("XSDT", sessionCounters.xtraLastSuccessDataType != null ? sessionCounters.xtraLastSuccessDataType : "UNKNOWN");
                nspeData.put("XFDT", sessionCounters.xtraLastFailDataType != null ? sessionCounters.xtraLastFailDataType : "UNKNOWN");
            }
            // These keys appear only when izatSupported is set; the IZAT and app-inject counters
            // each get their own top-error summary.
            if (LocationHelper.izatSupported) {
                nspeData.put("IZXTTC", sessionCounters.izatDownloadCount + "");
                nspeData.put("IZXTSC", sessionCounters.izatDownloadSuccessCount + "");
                nspeData.put("LXST", TimeFormat.format(sessionCounters.izatLastSuccessTime, "yyyy-MM-dd.HH:mm:ss.SSS"));
                nspeData.put("LXFT", TimeFormat.format(sessionCounters.izatLastFailTime, "yyyy-MM-dd.HH:mm:ss.SSS"));
                // Same placeholder rule, applied to the IZAT download counters.
                if ("NO_XTRA_ERROR".equals(sessionCounters.izatTopError)) {
                    int quaternaryTriggers = sessionCounters.izatDownloadCount;
                    if (quaternaryTriggers == 0) {
                        sessionCounters.izatTopError = "Never_triggered";
                    } else if (quaternaryTriggers == sessionCounters.izatDownloadSuccessCount) {
                        sessionCounters.izatTopError = "Never_failed";
                    }
                }
                nspeData.put("IZXTMFR", sessionCounters.izatTopError);
                nspeData.put("IZXTFRC", sessionCounters.izatTopErrorCount + "");
                nspeData.put("APXTTC", sessionCounters.appInjectCount + "");
                nspeData.put("APXTSC", sessionCounters.appInjectSuccessCount + "");
                // Same placeholder rule, applied to the app-inject counters.
                if ("NO_XTRA_ERROR".equals(sessionCounters.appInjectTopError)) {
                    int fifthTriggers = sessionCounters.appInjectCount;
                    if (fifthTriggers == 0) {
                        sessionCounters.appInjectTopError = "Never_triggered";
                    } else if (fifthTriggers == sessionCounters.appInjectSuccessCount) {
                        sessionCounters.appInjectTopError = "Never_failed";
                    }
                }
                nspeData.put("APXTMFR", sessionCounters.appInjectTopError);
                nspeData.put("APXTFRC", sessionCounters.appInjectTopErrorCount + "");
            }
            nspeData.put("LTSC", sessionCounters.fixSessionCount + "");
            // LTAT passes the fix-session count and the total fix-session time.
            nspeData.put("LTAT", TimeFormat.average(sessionCounters.fixSessionCount, sessionCounters.fixSessionTime) + "");
            nspeData.put("AGAC", sessionCounters.assertCount + "");
            logEntries.add(new LogEntry(nspeFeature, nspeData));
            // Each entry of nlpAccuracyList goes to a RecordCollector in mode 1 that fills
            // historyRecords, and each resulting record is then passed to a
            // ProviderRecordCollector in mode 1 with logEntries.
            ArrayList historyRecords = new ArrayList();
            sessionCounters.nlpAccuracyList.forEach(new RecordCollector(1, historyRecords));
            historyRecords.forEach(new ProviderRecordCollector(1, logEntries));
            // A third collector in this branch, mode 4 over the same 24-hour window, supplies rows
            // that a ProviderRecordCollector in mode 2 receives with logEntries.
            new LocationStatsCollector(this.appContext, 86400000L, elapsedRealtime, 4).buildHistoryRows().forEach(new ProviderRecordCollector(2, logEntries));
            ApiUsageManager apiUsageManager = (ApiUsageManager) manager.getManager(LogCategory.API_USAGE);
            // usageByPackage maps a package name to a map from provider or event name to
            // ProviderUsageInfo. Iteration over a ConcurrentHashMap is weakly consistent, so
            // entries changed during this loop may or may not be seen.
            ConcurrentHashMap concurrentHashMap = apiUsageManager.usageByPackage;
            FlpLog.info("ApiUsageManager_FLP", "updateProviderUsageInfo, ProviderUsageInfo size=" + concurrentHashMap.size());
            ArrayList usageRows = new ArrayList();
            if (concurrentHashMap.isEmpty()) {
                FlpLog.warn("ApiUsageManager_FLP", "No history to use the provider info");
            } else {
                for (Map.Entry entry : (Set<Map.Entry>) concurrentHashMap.entrySet()) {
                    // LinkedHashMap keeps insertion order, so provider values come first and PKNM
                    // and PKVS come last in each row.
                    LinkedHashMap usageData = new LinkedHashMap();
                    String packageName = (String) entry.getKey();
                    for (Map.Entry providerEntry : (Set<Map.Entry>) ((Map) entry.getValue()).entrySet()) {
                        String provider = (String) providerEntry.getKey();
                        ProviderUsageInfo providerUsageInfo = (ProviderUsageInfo) providerEntry.getValue();
                        // Names in KNOWN_EVENTS are counted events: only a nonzero periodCount is
                        // logged, and it is cleared once logged.
                        if (ApiUsageManager.KNOWN_EVENTS.contains(provider)) {
                            if (providerUsageInfo.periodCount == 0) {
                                FlpLog.debug("No need data logging for " + provider + " setting, " + packageName);
                            } else {
                                usageData.put(provider, providerUsageInfo.periodCount + "");
                                providerUsageInfo.periodCount = 0;
                            }
                        } else {
                            // Other providers are skipped when there is no time, no activation and
                            // no user-enabled, fused or GPS seconds to report.
                            if (providerUsageInfo.totalTime == 0 && !providerUsageInfo.isActivated() && providerUsageInfo.userEnabledSec == 0 && providerUsageInfo.userFusedSec == 0 && providerUsageInfo.userGpsSec == 0) {
                                FlpLog.debug("No need data logging, " + packageName + " with " + provider);
                            } else {
                                // For example, totalTime 30,000 ms and an active session whose
                                // startTime is 5,000 ms before now give usageTime 35,000 ms. The
                                // running part is included without ending the session.
                                long usageTime = providerUsageInfo.totalTime;
                                if (providerUsageInfo.isActivated()) {
                                    FlpLog.debug("Still activated so adding the time from activated time to TotalTime");
                                    usageTime += elapsedRealtime - providerUsageInfo.startTime;
                                }
                                // GPS rows also carry displacement and the three user-second
                                // counters; GMSHI rows carry only displacement.
                                if ("GPS".equals(provider)) {
                                    usageData.put("GLDISP", providerUsageInfo.displacementCount + "");
                                    usageData.put("UESEC", providerUsageInfo.userEnabledSec + "");
                                    usageData.put("UGSEC", providerUsageInfo.userGpsSec + "");
                                    usageData.put("UFSEC", providerUsageInfo.userFusedSec + "");
                                } else if ("GMSHI".equals(provider)) {
                                    usageData.put("GMDISP", providerUsageInfo.displacementCount + "");
                                }
                                FlpLog.debug("PackageName=" + packageName + " / provider=" + provider + " / requestCount=" + providerUsageInfo.periodCount + " / totalTime=" + usageTime + " / isActivated=" + providerUsageInfo.isActivated());
                                usageData.put(provider, TimeFormat.formatDuration(1000 + usageTime));
                                // A session with startTime above 0 is rolled over: its elapsed
                                // part is added to periodTime, periodCount restarts at 1 and
                                // startTime moves to now, so the next report counts only time
                                // after this one. Otherwise periodCount returns to 0.
                                long activatedTime = providerUsageInfo.startTime;
                                if (activatedTime > 0) {
                                    providerUsageInfo.periodTime = (elapsedRealtime - activatedTime) + providerUsageInfo.periodTime;
                                    providerUsageInfo.periodCount = 1;
                                    providerUsageInfo.startTime = elapsedRealtime;
                                } else {
                                    providerUsageInfo.periodCount = 0;
                                }
                                // Clearing these after logging limits each report to what was
                                // gathered since the previous one.
                                providerUsageInfo.totalTime = 0L;
                                providerUsageInfo.displacementCount = 0;
                                providerUsageInfo.userEnabledSec = 0;
                                providerUsageInfo.userGpsSec = 0;
                                providerUsageInfo.userFusedSec = 0;
                            }
                        }
                    }
                    // A package whose providers were all skipped yields no row.
                    if (usageData.isEmpty()) {
                        FlpLog.debug("No logging data for " + packageName);
                    } else {
                        usageData.put("PKNM", packageName);
                        // Names starting with android( or system( get UNKNOWN instead of a version
                        // lookup, unless they contain slocation.
                        if (packageName != null && (packageName.startsWith("android(") || packageName.startsWith("system("))
                                && !packageName.contains("slocation")) {
                            usageData.put("PKVS", "UNKNOWN");
                        } else {
                            usageData.put("PKVS", apiUsageManager.onGetPackageVersionName(packageName));
                        }
                        usageRows.add(usageData);
                    }
                }
            }
            // A ProviderRecordCollector in mode 3 receives each usage row with logEntries.
            usageRows.forEach(new ProviderRecordCollector(3, logEntries));
            GnssEngineManager engineManager = (GnssEngineManager) managerProvider.getManager(context).getManager(LogCategory.GNSS_ENGINE);
            HashMap xoerData = null;
            // The XOER entry exists only if at least one of the two detectors is present. Each
            // detector that is present has its keys added and its daily values reset.
            if (engineManager.temperatureDetector != null || engineManager.frequencyErrorDetector != null) {
                xoerData = new HashMap();
                SensorReading sensorReading = engineManager.temperatureDetector;
                if (sensorReading != null) {
                    xoerData.put("RTCNT", sensorReading.dailyErrorCount + "");
                    xoerData.put("RTPC", sensorReading.dailyMaxValue + "");
                    // The temperature error count and maximum are reset after reading, so the next
                    // day starts from zero.
                    sensorReading.dailyErrorCount = 0;
                    sensorReading.dailyMaxValue = 0.0f;
                }
                QualityStatus frequencyErrorDetector = engineManager.frequencyErrorDetector;
                if (frequencyErrorDetector != null) {
                    SampleTracker sampleTracker = frequencyErrorDetector.daily;
                    xoerData.put("FQER", QualityStatus.label(sampleTracker.state));
                    xoerData.put("FQCNT", sampleTracker.confidence + "");
                    xoerData.put("FQTM", TimeFormat.format(sampleTracker.timestamp, "MM-dd.HH:mm:ss.SSS"));
                    // resetCount is reported but left as it is, while the daily tracker fields are
                    // reset just below.
                    xoerData.put("FQRC", frequencyErrorDetector.resetCount + "");
                    sampleTracker.timestamp = 0L;
                    sampleTracker.state = -1;
                    sampleTracker.confidence = -1;
                }
            }
            if (xoerData != null) {
                logEntries.add(new LogEntry(LocationFeature.XOER, xoerData));
            }
            // An EventDispatcher in mode 6, holding this handler, receives each entry; all entries
            // are built before any is dispatched.
            logEntries.forEach(new EventDispatcher(6, this));
            // Mode 2 of LocationEventDispatcher then runs on each manager, after dispatch.
            managerValues.forEach(new LocationEventDispatcher(2, elapsedRealtime));
            FlpLog.info("DataInitializer_FLP", "Success to update daily log");
            // Advancing startTime to this run's instant opens the next 24-hour window; it is set
            // only after every entry has been dispatched.
            bigdataLogger.startTime = elapsedRealtime;
            HashSet dailyLogs = bigdataLogger.dailyLogs;
            // The dailyLogs set is saved under the key dailyLogs through the logger's prefs.
            bigdataLogger.prefs.saveLogs("dailyLogs", dailyLogs);
        }
        // Re-posts the poll after every message 1, whether or not the report ran; this line is
        // reached only when the daily branch completes without throwing.
        sendEmptyMessageDelayed(1, 60000L);
    }
}
