/*
 * Serves as the common base for a set of location-service managers, each a Handler running on a
 * given Looper, that find one another through a shared map from LogCategory to manager installed
 * by setAllServiceManagerMap. Most on* methods look up the single peer that owns a concern
 * (session, package, device, network, engine, assert, data, request), then forward the call or
 * update that peer's fields, and do nothing when that peer is absent. Broadcast-style methods act
 * only on one specific subclass instance and fan the event out to every map entry that passes an
 * EntryFilter built with a numeric selector. Every method that reads the map does so without a
 * null check, so the map must be installed before any of them is called.
 */
package com.sec.location.nsflp2.manager;

import android.Manifest;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;

import com.android.server.location.nsflp.ILocationRequestInfo;
import com.google.android.gms.location.internal.GmsLocationManagerService;

import assertion.AssertDetector;
import assertion.AssertRecord;
import assertion.AssertType;
import app.collections.BoundedDeque;
import app.collections.BoundedSkipListMap;
import app.brimevia.model.DeviceStatus;
import app.brimevia.model.LogCategory;
import app.brimevia.model.StatusSingleton;
import app.control.ProviderUsageInfo;
import db.ConfigEntry;
import app.gnss.LocationEventDispatcher;
import event.EventType;
import locationhelper.LocationHelper;
import gnss.motion.history.MotionHistory;
import app.log.CodeNames;
import app.log.NoiseDetector;
import gps.utlog.LocationManagerController;
import gps.utlog.ExtraLogger;
import gps.utlog.NmeaLogger;
import gps.utlog.PositionLogger;
import gps.utlog.SilentLogController;
import gps.utlog.UtLogger;
import gnss.motion.StopController;
import flp.state.DatabaseLoader;
import flp.state.NetworkType;
import flp.state.ServiceState;
import nmea.NmeaListener;
import stats.SatelliteInfo;
import gnss.GnssConfigParser;
import app.brimevia.NamedApi;
import app.control.LocationStatsCollector;
import app.brimevia.parcel.FileDescriptorResult;
import session.GpsSession;
import session.MessageConsumer;
import location.state.PowerSaveState;
import app.state.EventCategory;
import app.state.FixState;
import app.supl.LsiSuplManager;
import app.supl.QcNewSuplManager;
import app.supl.QcOldSuplManager;
import app.supl.SuplManagerBase;
import app.supl.SuplSession;
import app.supl.SuplState;
import app.filter.Config;
import app.filter.DefaultConfig;
import app.filter.MappingFunction;
import app.filter.RequestFilter;
import session2.TriggerSession;
import xtra.LsiXtraManager;
import xtra.NonQcXtraManager;
import xtra.QcXtraManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings({"unused", "unchecked"})
public abstract class ManagerBase extends Handler {

    // Application context, also read from peers: for example onGetBatteryLevel and
    // onSetUiModeChanged fetch system services through the DeviceManager's copy rather than the
    // caller's.
    protected final Context mAppContext;
    // Shared registry through which each manager reaches its peers; it stays null until
    // setAllServiceManagerMap runs, so a lookup before then throws NullPointerException. Each
    // lookup casts the entry to the subclass expected for that category, so a wrong mapping fails
    // with ClassCastException at the call.
    private Map<LogCategory, ManagerBase> mAllServiceManagerMap;

    // Binding to the given Looper makes this Handler deliver its messages on that looper's thread;
    // the peer map is supplied later, not here.
    public ManagerBase(Context context, Looper looper) {
        super(looper);
        this.mAppContext = context;
    }
    
    // Only the FlpEventManager broadcasts boot completion, so the fan-out runs from a single
    // manager. The data manager is initialised before the other managers are notified, and
    // bootCompleted is set last.
    public void initBootComplete(long now) {
        if (!(this instanceof FlpEventManager)) {
            return;
        }
        // A missing data manager is skipped, but the fan-out and the boot flag still run.
        DataManager dataManager = (DataManager) mAllServiceManagerMap.get(LogCategory.DATA);
        if (null != dataManager) {
            dataManager.initBootComplete(now);    
        }
        // Peers that pass EntryFilter 9 each receive a LocationEventDispatcher built with selector
        // 7 and the boot time.
        mAllServiceManagerMap.values()
            .stream()
            .filter(new EntryFilter(9))
            .forEach(new LocationEventDispatcher(7, now));
        LocationHelper.bootCompleted = true;
    }
    
    // Empty hook; the base class does nothing on bind completion.
    public void initBindComplete(long now) { }

    // Routes an external event to the manager registered under EVENT; without one the event is
    // dropped with no log.
    public final void onSendExternalEventMessage(long timestamp, EventType eventType, Object obj) {
        FlpEventManager evtManager = (FlpEventManager) mAllServiceManagerMap.get(LogCategory.EVENT);
        if (evtManager != null) {
            evtManager.handleEvent(timestamp, eventType, obj);
        }
    }
    
    public final void onGnssFixChanged(long now, boolean isStarted) {
        FusedRequestManager sessionManager = (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        // Reacts only to a fix stopping: a start, or a missing session manager, changes nothing.
        // On stop the NMEA timeout is cleared, GPS_FIX is set to 0 along with the used satellite
        // count from the last SatelliteInfo (0 if none has arrived yet), and NOISE is set to 50.
        if (sessionManager != null && !isStarted) {
            sessionManager.nmeaTimeout = 0;
            SatelliteInfo satelliteInfo = sessionManager.satelliteInfo;
            sessionManager.setGnssState(EventCategory.GPS_FIX, now, 0, 
                satelliteInfo != null ? satelliteInfo.usedSv : 0);
            sessionManager.setGnssState(EventCategory.NOISE, now, 50);
        }
    }
    
    public final boolean onCheckLocationAccess(final ILocationRequestInfo requestInfo) {
        PackageInfoManager pkgManager = (PackageInfoManager) mAllServiceManagerMap.get(LogCategory.PACKAGE);
        boolean result = false;
        if (pkgManager != null) {
            int uid = requestInfo.getUid();
            String packageName = requestInfo.getPackageName();
            // A high-power request gives permissionLevel 2, opType 1 and the fine-location op; any
            // other request gives 1, 0 and the coarse-location op. The result is false when no
            // package manager is registered.
            int permissionLevel = requestInfo.isHighPowerRequest() ? 2 : 1;
            int opType = permissionLevel == 0 ? -1 : (permissionLevel == 1 ? 0 : 1);
            boolean isGranted = false;
            if (opType >= 0) {
                int mode = pkgManager.appOps.unsafeCheckOp(
                    opType == 1 ? "android:fine_location" : "android:coarse_location",
                    uid, packageName);
                // allowed, or allowed while in foreground
                isGranted = mode == 0 || mode == 4;
            }
            android.support.v4.media.session.FlpLog.info("PackageInfoManager_FLP",
                "checkLocationAccess for " + requestInfo + ", result is " + isGranted);
            result = isGranted;
        }
        return result;
    }
    
    // True only when the newest low-power entry has psm set; an empty history or a missing setting
    // manager gives false.
    public boolean onIsEnabledPowerSaveMode() {
        SettingManager settingManager = (SettingManager) mAllServiceManagerMap.get(LogCategory.SETTING);
        boolean isEnabledPsm = false;
        if (settingManager != null) {
            BoundedDeque entries = settingManager.lowPowerModeEntries;
            isEnabledPsm = !entries.isEmpty() && ((PowerSaveState) entries.getLast()).psm;
        }
        return isEnabledPsm;
    }
    
    // Marks close-format support on the session manager, so a QcOldSuplManager that
    // onSuplMessageUpdated creates later also gets closeFailEnabled, and sets it at once on one
    // that already exists. Other supl manager types are left as they are.
    public void updateAtlCloseFormatSupportable() {
        FusedRequestManager sessionManager = (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        if (sessionManager != null) {
            sessionManager.atlCloseFormatSupported = true;
            SuplManagerBase suplManager = sessionManager.suplManager;
            if (suplManager != null && suplManager instanceof QcOldSuplManager) {
                ((QcOldSuplManager) suplManager).closeFailEnabled = true;
            }
        }
    }
    
    // Only the AssertManager instance performs the terminate fan-out; on any other manager the
    // call has no effect. Peers that pass EntryFilter 5 each receive the dispatcher built with
    // selector 5 and the termination time.
    public void terminate(long now) {
        if (this instanceof AssertManager) {
            mAllServiceManagerMap.values()
                .stream()
                .filter(new EntryFilter(5))
                .forEach(new LocationEventDispatcher(5, now));
        }
    }

    // Only the GnssEngineManager instance fans out silent-reset notices, handing peers that pass
    // EntryFilter 13 a StateChangeConsumer with selector 2 and the trigger flag.
    public void onDetectSilentReset(long now, boolean isTriggered) {
        if (this instanceof GnssEngineManager) {
            mAllServiceManagerMap.values()
                .stream()
                .filter(new EntryFilter(13))
                .forEach(new StateChangeConsumer(now, 2, isTriggered));
        }
    }

    // Returns true only when the AssertManager exists, the summary's first character is 'G' and
    // the GNSS detector returns a non-null report; the summary needs at least one character. A
    // report also marks the current GPS session as crashed, through onGnssAssertReported.
    public final boolean onDetectGnssAssert(long now, String summary) {
        AssertManager assertManager = (AssertManager) mAllServiceManagerMap.get(LogCategory.ASSERT);
        boolean reported = false;
        if (assertManager != null) {
            char category = summary.charAt(0);
            if ('G' != category) {
                android.support.v4.media.session.FlpLog.warn("AssertManager_FLP",
                    "Abnormal category[" + category + "] for GNSS assert");
            } else {
                AssertDetector detector;
                // Detail reporting follows the screen state held by the shared status singleton at
                // the moment of the report.
                boolean enabledDetail = StatusSingleton.INSTANCE.screenOn;
                float temperature = assertManager.onGetApTemperature();
                int battery = assertManager.onGetBatteryLevel();
                // calc stays -1 when the default config has neither a start time nor a stop time.
                // Otherwise it is the time since the start when the start is later than the stop,
                // and minus the time since the stop in every other case. With elapsed 10000, start
                // 4000 and stop 2000 it is 6000; with start 2000 and stop 7000 it is -3000.
                long calc = -1L;
                Config configInfo = DefaultConfig.DEFAULT_CONFIG;
                long configTime = configInfo.startTime;
                if (configTime != 0 || configInfo.stopTime != 0) {
                    long elapsed = SystemClock.elapsedRealtime();
                    long timestamp = configInfo.startTime;
                    long lastUpdate = configInfo.stopTime;
                    calc = timestamp > lastUpdate ? elapsed - timestamp : (elapsed - lastUpdate) * -1;
                }
                // A missing GNSS detector throws NullPointerException here instead of being
                // skipped.
                detector = (AssertDetector) assertManager.handlers.get(AssertType.GNSS);
                Objects.requireNonNull(detector);
                if (detector.reportAssert(summary, now, enabledDetail, temperature, battery, calc,
                    assertManager.lastCpCrashTime) != null) {
                    assertManager.onGnssAssertReported(now);
                    reported = true;
                }
            }
        }
        return reported;
    }

    public final float onGetApTemperature() {
        DeviceManager deviceManager = (DeviceManager) mAllServiceManagerMap.get(LogCategory.DEVICE);
        float temperature = 0f;
        if (deviceManager != null) {
            File file = new File("sys/class/sec/sec-ap-thermistor/", "temperature");
            try (
                BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
            ) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append(' ');
                }
                temperature = Float.parseFloat(sb.toString()) / 10f;
            } catch (IOException | IllegalArgumentException e) {
                android.support.v4.media.session.FlpLog.error("DeviceManager_FLP",
                    "getApTemperature, while getting temperature exception occurred : " + e);
            }
        }
        return temperature;
    }

    // Returns the battery capacity property, a percentage on the platform, or -1 when either the
    // device manager or the battery service is missing. The service is looked up under the
    // Context.BATTERY_SERVICE name.
    public final int onGetBatteryLevel() {
        DeviceManager deviceManager = (DeviceManager) mAllServiceManagerMap.get(LogCategory.DEVICE);
        int level = -1;
        if (deviceManager != null) {
            BatteryManager batteryManager = (BatteryManager) deviceManager.mAppContext.getSystemService("batterymanager");
            if (batteryManager != null) {
                level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            }
        }
        return level;
    }

    // With state true the caller's uiMode is stored. With state false the current mode type is
    // read back from UiModeManager instead, and the old value is kept if that service is missing.
    // Returns the stored type, or 1 when no device manager exists.
    public final int onSetUiModeChanged(long now, int uiMode, boolean state) {
        DeviceManager deviceManager = (DeviceManager) mAllServiceManagerMap.get(LogCategory.DEVICE);
        int modeType = 1;
        if (deviceManager != null) {
            DeviceStatus deviceInfo = deviceManager.chipsetInfo;
            if (state) {
                deviceInfo.uiModeType = uiMode;
            } else {
                UiModeManager uiModeManager = (UiModeManager) deviceManager.mAppContext.getSystemService("uimode");
                if (uiModeManager != null) {
                    deviceInfo.uiModeType = uiModeManager.getCurrentModeType();
                }
            }
            // Only uiMode 3, the platform's car mode type, is appended to carModeHistory, as a
            // line such as "[MM-dd.HH:mm:ss.SSS] ENABLED". The line is taken from the uiMode
            // argument and the state flag, whichever branch ran above.
            if (uiMode == 3) {
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", now, sb, "] ");
                sb.append(state ? "ENABLED" : "DISABLED");
                deviceManager.carModeHistory.add(sb.toString());
            }
            android.support.v4.media.session.FlpLog.info("DeviceManager_FLP", "Changed to UI_MODE=" + deviceInfo.uiModeType);
            modeType = deviceInfo.uiModeType;
        }
        return modeType;
    }

    public final void onForceMeasurementsModeChanged(long now, boolean isForceToMeasurementMode) {
        GnssEngineManager engineManager = (GnssEngineManager) mAllServiceManagerMap.get(LogCategory.GNSS_ENGINE);
        if (engineManager != null) {
            // The flag is stored on the current engine's stop controller before checkGpsStop runs,
            // so the stop decision uses the new value at once.
            StopController controller = engineManager.currentEngine;
            controller.measurementMode = isForceToMeasurementMode;
            controller.checkGpsStop(now);
        }
    }
    
    public final void onConnectivitySettingChanged(long now, NetworkType networkType, boolean state) {
        NetworkManager networkManager = (NetworkManager) mAllServiceManagerMap.get(LogCategory.NETWORK);
        // Appends a new ServiceState only when wifi or bluetooth really changes: the latest record
        // is copied with copyNow, that one flag is set, and the status change is passed on only if
        // addRecord accepts the copy. No previous record, an unchanged flag, a null copy or any
        // other network type ends the call with nothing stored.
        if (networkManager != null) {
            DatabaseLoader loader = networkManager.networkInfoStore;
            ServiceState prevInfo = loader.getLatest();
            if (prevInfo == null) {
                android.support.v4.media.session.FlpLog.error("NetworkManager_FLP",
                    "updateSettingChanged, No previous network info !!!!");
                return;
            }
            ServiceState nextInfo;
            // Ordinal 1 is handled as the wifi setting and ordinal 2 as bluetooth, so reordering
            // NetworkType's constants would change which flag gets updated.
            int ordinal = networkType.ordinal();
            if (ordinal == 1) {
                if (prevInfo.wifi == state) {
                    android.support.v4.media.session.FlpLog.warn("NetworkManager_FLP", "WIFI Setting was not changed !!!!");
                    return;
                }
                nextInfo = prevInfo.copyNow();
                if (nextInfo == null) return;
                nextInfo.wifi = state;
            } else if (ordinal == 2) {
                if (prevInfo.bluetooth == state) {
                    android.support.v4.media.session.FlpLog.warn("NetworkManager_FLP", "BT Setting was not changed !!!!");
                    return;
                }
                nextInfo = prevInfo.copyNow();
                if (nextInfo == null) return;
                nextInfo.bluetooth = state;
            } else {
                android.support.v4.media.session.FlpLog.warn("NetworkManager_FLP",
                    "Unexpected setting message, " + networkType);
                return;
            }
            if (loader.addRecord(nextInfo)) {
                android.support.v4.media.session.FlpLog.info("NetworkManager_FLP",
                    "Success to add new network info by settingChanged, " + nextInfo);
                // This call reaches the final onNetworkStatusChanged of this class, which pushes
                // the new state to the session manager.
                networkManager.onNetworkStatusChanged(now, nextInfo);
            }
        }
    }

    public final void onUiModeChanged(long now, int uiMode) {
        FusedRequestManager sessionManager = (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        if (sessionManager != null) {
            // Forwards the UI mode to the session manager as its UI_MODE gnss state.
            sessionManager.setGnssState(EventCategory.UI_MODE, now, uiMode);
        }
    }

    public final void onNetworkStatusChanged(long now, ServiceState serviceInfo) {
        FusedRequestManager sessionManager = (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        // Always stores the new ServiceState on the session manager and gives it to the RF noise
        // detector if one exists. The connection type is added to the current session only when it
        // differs from the previous one, and only while that session is not reset; a missing
        // previous state counts as 0. Going from 1 to 2 records 2 at now, while a first update of
        // type 0 records nothing.
        if (sessionManager != null) {
            ServiceState prevInfo = sessionManager.serviceState;
            int prevStatus = prevInfo == null ? 0 : prevInfo.getConnectionType();
            int nextStatus = serviceInfo.getConnectionType();
            sessionManager.serviceState = serviceInfo;
            if (prevStatus != nextStatus) {
                GpsSession session = sessionManager.getCurrentSession();
                if (!session.reset) {
                    // The history map is created the first time a change is recorded in a session.
                    if (session.connectionTypeHistory == null) {
                        session.connectionTypeHistory = new BoundedSkipListMap();
                    }
                    session.connectionTypeHistory.putBounded(now, nextStatus);
                }
            }
            NoiseDetector detector = (NoiseDetector) sessionManager.interferenceDetectors.get(InterferenceType.RF_NOISE);
            if (detector != null) {
                detector.netState = serviceInfo;
            }
        }
    }

    // Two settings are handled. The duration value is parsed as an integer and stored as the
    // engine's motionInterval; the feature value turns the device activity feature on only when it
    // parses to 1. A parse failure is logged and changes nothing, and any other setting is logged
    // as an error.
    public final void onUpdateNsflpConfiguration(long now, MotionControlSetting setting, String valueStr) {
        GnssEngineManager engineManager = (GnssEngineManager) mAllServiceManagerMap.get(LogCategory.GNSS_ENGINE);
        if (engineManager != null) {
            if (setting == MotionControlSetting.MOTION_CONTROL_DURATION) {
                try {
                    int value = Integer.parseInt(valueStr);
                    engineManager.currentEngine.motionInterval = value;
                    android.support.v4.media.session.FlpLog.info("GnssEngineManager_FLP",
                        "Success to update stationary duration to " + value);
                    return;
                } catch (NumberFormatException e) {
                    android.support.v4.media.session.FlpLog.warn("GnssEngineManager_FLP",
                        "Failed to set duration for stationary, " + e);
                    return;
                }
            }
            if (setting == MotionControlSetting.MOTION_CONTROL_FEATURE_ENABLE) {
                int value;
                try {
                    value = Integer.parseInt(valueStr);
                } catch (NumberFormatException e2) {
                    android.support.v4.media.session.FlpLog.warn("GnssEngineManager_FLP",
                        "Failed to set motion control feature, " + e2);
                    return;
                }
                boolean enabled = value == 1;
                // Before the feature is turned off, the running motion monitor is completed with
                // argument 2. So "0" both ends monitoring and disables detection, while "1" only
                // enables it.
                if (!enabled) {
                    engineManager.currentEngine.onMotionMonitorComplete(2, now);
                }
                engineManager.locationController.setDeviceActivityFeature(enabled);
                android.support.v4.media.session.FlpLog.info("GnssEngineManager_FLP",
                    "Success to update feature[" + enabled + "] device_activity_detector");
                return;
            }
            android.support.v4.media.session.FlpLog.error("GnssEngineManager_FLP",
                "Failed to handle the configuration key[" + setting + "]");
        }
    }

    public final void onSetEnableGnssStopController(long now, boolean enabled) {
        GnssEngineManager engineManager = (GnssEngineManager) mAllServiceManagerMap.get(LogCategory.GNSS_ENGINE);
        if (engineManager != null) {
            // enabled is stored inverted: enabled false sets disableController true, and
            // checkGpsStop then re-evaluates with the new flag.
            StopController controller = engineManager.currentEngine;
            controller.disableController = !enabled;
            controller.checkGpsStop(now);
        }
    }
    
    // Location-side broadcasts are sent only from the FrameworkManager, so each update is
    // dispatched once.
    public void onGlpIntervalChanged(long now, int interval, boolean isParam) {
        if (this instanceof FrameworkManager) {
            mAllServiceManagerMap.values()
                .stream()
                .filter(new EntryFilter(11))
                .forEach(new GlpIntervalDispatcher(now, interval, isParam));
        }
    }

    // Like onGlpIntervalChanged, this runs only on the FrameworkManager. Peers that pass
    // EntryFilter 3 receive a ModeChangeConsumer with the new mode and selector 0.
    public void onGlpPositionModeChanged(long now, int mode) {
        if (this instanceof FrameworkManager) {
            mAllServiceManagerMap.values()
                .stream()
                .filter(new EntryFilter(3))
                .forEach(new ModeChangeConsumer(now, mode, 0));
        }
    }
    
    // GMS and GPS location updates share LocationChangeConsumer and differ only in filter (10
    // against 4) and selector (1 against 0); both are dispatched from the FrameworkManager alone.
    public void onGmsLocationChanged(long now, Location location) {
        if (this instanceof FrameworkManager) {
            mAllServiceManagerMap.values()
                .stream()
                .filter(new EntryFilter(10))
                .forEach(new LocationChangeConsumer(now, location, 1));
        }
    }

    public void onGpsLocationChanged(long now, Location location) {
        if (this instanceof FrameworkManager) {
            mAllServiceManagerMap.values()
                .stream()
                .filter(new EntryFilter(4))
                .forEach(new LocationChangeConsumer(now, location, 0));
        }
    }
    
    // Logs network locations through the engine manager under the provider name "network"; a null
    // location is ignored.
    public final void onNlpLocationChanged(long now, Location location) {
        GnssEngineManager engineManager = (GnssEngineManager) mAllServiceManagerMap.get(LogCategory.GNSS_ENGINE);
        if (engineManager != null && location != null) {
            engineManager.logPosition(now, "network", location);
        }
    }

    public final void onLocationModeChanged(long now, boolean isActiveLocMode) {
        GnssEngineManager engineManager = (GnssEngineManager) mAllServiceManagerMap.get(LogCategory.GNSS_ENGINE);
        if (engineManager != null) {
            StopController controller = engineManager.currentEngine;
            // Leaving the active location mode completes the controller's motion monitoring with
            // argument 7.
            if (!isActiveLocMode) {
                controller.onMotionMonitorComplete(7, now);
            } else {
                Objects.requireNonNull(controller);
            }
        }
    }

    // Counts location setting toggles per package and per key. The key joins GPS, NLP or UK with
    // ON or OFF: the gps provider switched on counts under "GPSON", and any provider other than
    // gps or network switched off counts under "UKOFF". Both the running count and the period
    // count go up by one. The package map and the ProviderUsageInfo entry are created on first use
    // through MappingFunction, and provider must be non-null.
    public final void onLocationSettingChanged(long now, String pkgName, String provider, boolean mode) {
        ApiUsageManager apiUsageManager = (ApiUsageManager) mAllServiceManagerMap.get(LogCategory.API_USAGE);
        if (apiUsageManager != null) {
            Map providerUsage = (Map) apiUsageManager.usageByPackage
                .computeIfAbsent(pkgName, new MappingFunction(16));
            ProviderUsageInfo info = (ProviderUsageInfo) providerUsage
                .computeIfAbsent((provider.equals(LocationManager.GPS_PROVIDER) 
                    ? "GPS" : provider.equals(LocationManager.NETWORK_PROVIDER) 
                        ? "NLP" : "UK") + (mode ? "ON" : "OFF"),
                    new MappingFunction(17));
            info.count++;
            info.periodCount++;
        }
    }

    public final void onGnssAssertReported(long now) {
        FusedRequestManager sessionManager = (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        if (sessionManager != null) {
            // The crash flag goes on the current session only when that session is not reset.
            GpsSession session = sessionManager.getCurrentSession();
            if (!session.reset) {
                session.crashed = true;
            }
        }
    }

    public final void onPackageRemoved(long now, int uid) {
        // Package removal goes to the manager registered under GMS, cast to
        // GmsLocationManagerService.
        GmsLocationManagerService lmsManager = (GmsLocationManagerService) mAllServiceManagerMap.get(LogCategory.GMS);
        if (lmsManager != null) {
            lmsManager.packageRemoved(now, uid);
        }
    }

    public void onPermissionChanged(long now, int uid, int permission) {
        // Only the PackageInfoManager fans out permission changes, giving peers that pass
        // EntryFilter 1 the uid and the new permission value.
        if (this instanceof PackageInfoManager) {
            mAllServiceManagerMap.values()
                .stream()
                .filter(new EntryFilter(1))
                .forEach(new PermissionChangeConsumer(now, uid, permission));
        }
    }

    public void onAnyEventReceived(long now) {
        // Only the FlpEventManager fans this out; peers that pass EntryFilter 7 receive a
        // dispatcher with selector 6 and the event time.
        if (!(this instanceof FlpEventManager)) {
            return;
        }
        mAllServiceManagerMap.values()
            .stream()
            .filter(new EntryFilter(7))
            .forEach(new LocationEventDispatcher(6, now));
    }

    public final void onRemoveExpiredGmsRequests(long now) {
        RequestManager requestManager = (RequestManager) mAllServiceManagerMap.get(LogCategory.REQUEST);
        if (requestManager != null) {
            requestManager.removeExpiredGmsRequests(now);
        }
    }

    // Request additions, removals, expiry and foreground changes are all handled by
    // RequestManager. This class only forwards them and does nothing when no RequestManager is
    // registered.
    public final void onRequestLocationUpdatesLocked(long now, ILocationRequestInfo info) {
        RequestManager requestManager = (RequestManager) mAllServiceManagerMap.get(LogCategory.REQUEST);
        if (requestManager != null) {
            requestManager.addLocationRequest(now, info);
        }
    }

    public final void onRemoveUpdateLocked(long now, String packageName, String listenerId, 
        int requester, int procState, boolean hasLocationCapability) {
        RequestManager requestManager = (RequestManager) mAllServiceManagerMap.get(LogCategory.REQUEST);
        if (requestManager != null) {
            requestManager.removeLocationRequest(now, packageName, listenerId, 
                requester, procState, hasLocationCapability);
        }
    }

    public void onLocationRequestUpdated(long now, List<ILocationRequestInfo> requestList, RequestAction action) {
        // Only the RequestManager fans out request list updates; peers that pass EntryFilter 6 get
        // a CacheRemovalConsumer with the list and the action.
        if (this instanceof RequestManager) {
            mAllServiceManagerMap.values()
                .stream()
                .filter(new EntryFilter(6))
                .forEach(new CacheRemovalConsumer(now, requestList, action));
        }
    }

    public final void onForegroundModeChanged(long now, int callingUid, boolean foreground) {
        RequestManager requestManager = (RequestManager) mAllServiceManagerMap.get(LogCategory.REQUEST);
        if (requestManager != null) {
            requestManager.updateForegroundStatus(now, callingUid, foreground);
        }
    }

    // The supl manager is created on the first message and then turns each message into an event.
    // A non-null event goes into the current session's events, and the manager's current supl
    // session is added to that session's list. Nothing is recorded while the session is reset.
    public final void onSuplMessageUpdated(long now, String code, String data) {
        FusedRequestManager sessionManager = (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        if (sessionManager != null) {
            if (sessionManager.suplManager == null) {
                Context context = sessionManager.mAppContext;
                SuplManagerBase suplManager = null;
                int logMode = StatusSingleton.INSTANCE.chipVendor;
                // chipVendor 2 picks a Qc manager and 4 picks the Lsi manager. Any other mode stores
                // null and returns, so the next message tries to create the manager again.
                if (logMode == 2) {
                    if (LocationHelper.debugLogging) {
                        suplManager = new QcNewSuplManager(context);
                    } else {
                        // For the older Qc manager, the ATL open and close-fail flags start false.
                        // A MessageConsumer is then run over every SuplState value with a shared
                        // counter.
                        QcOldSuplManager oldManager = new QcOldSuplManager(context);
                        suplManager = oldManager;
                        oldManager.atlOpened = false;
                        oldManager.closeFailEnabled = false;
                        AtomicInteger counter = new AtomicInteger();
                        Arrays.stream(SuplState.values()).forEach(new MessageConsumer(1, suplManager, counter));
                    }
                } else if (logMode == 4) {
                    suplManager = new LsiSuplManager(context);
                }
                sessionManager.suplManager = suplManager;
                if (suplManager == null) {
                    return;
                }
                // Close-fail is switched on here when updateAtlCloseFormatSupportable already ran
                // before this manager existed.
                if (sessionManager.atlCloseFormatSupported && (suplManager instanceof QcOldSuplManager)) {
                    ((QcOldSuplManager) suplManager).closeFailEnabled = true;
                }
            }
            app.state.EventType eventType = sessionManager.suplManager.onSuplMessage(now, code, data);
            if (eventType != null) {
                GpsSession gpsSession = sessionManager.getCurrentSession();
                if (!gpsSession.reset) {
                    (gpsSession.events).putBounded(now, eventType);
                    SuplSession suplSession = sessionManager.suplManager.getCurrentSession();
                    if (gpsSession.suplSessions == null) {
                        gpsSession.suplSessions = new LinkedList<>();
                    } else if (!gpsSession.suplSessions.isEmpty() && gpsSession.suplSessions.getLast() == suplSession) {
                        return;
                    }
                    gpsSession.suplSessions.add(suplSession);
                }
            }
        }
    }

    public final void onSatelliteStatusChanged(long now, SatelliteInfo satelliteInfo) {
        FusedRequestManager sessionManager = (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        // The newest SatelliteInfo and the running maximum of visible satellites are kept even
        // when the current session is reset; only the per-session work below is skipped. prevUsage
        // is the visible count of the previous info, or 0 on the first update.
        if (sessionManager != null) {
            SatelliteInfo prevInfo = sessionManager.satelliteInfo;
            int prevUsage = prevInfo == null ? 0 : prevInfo.visibleSv;
            sessionManager.satelliteInfo = satelliteInfo;
            sessionManager.maxSatelliteCount = Math.max(satelliteInfo.visibleSv, sessionManager.maxSatelliteCount);
            GpsSession gpsSession = sessionManager.getCurrentSession();
            if (gpsSession.reset) {
                return;
            }
            // Interference detectors that pass RequestFilter 25 each receive the session manager
            // and the new info through MessageConsumer 4.
            sessionManager.interferenceDetectors.values()
                .stream()
                .filter(new RequestFilter(25))
                .forEach(new MessageConsumer(4, sessionManager, satelliteInfo));
            SatelliteInfo lastUpdate = satelliteInfo.latestUpdate();
            MotionHistory historyManager = gpsSession.jammerWindow;
            if (lastUpdate == null) {
                historyManager.getClass();
            } else {
                SatelliteInfo recorder = historyManager.recorder;
                // A new jammer-window interval starts when nothing has been recorded yet, when any
                // counted field of the latest update exceeds the recorded one, or when more than
                // 3000 ms have passed since the last update. With lastTime 10000 and now 13500 the
                // gap is 3500, so recordInterval runs and firstTime becomes 13500. Equal or lower
                // counts within 3000 ms extend the current interval.
                if (recorder == null
                    || recorder.visibleSv < lastUpdate.visibleSv
                    || recorder.usedSv < lastUpdate.usedSv
                    || recorder.usedGps < lastUpdate.usedGps
                    || recorder.usedGlo < lastUpdate.usedGlo
                    || recorder.usedBds < lastUpdate.usedBds
                    || recorder.usedGal < lastUpdate.usedGal
                    || recorder.usedL5Sv < lastUpdate.usedL5Sv
                    || recorder.top6Avg < lastUpdate.top6Avg
                    || recorder.count35 < lastUpdate.count35
                    || recorder.count25 < lastUpdate.count25
                    || recorder.count30 < lastUpdate.count30
                    || now - historyManager.lastTime > 3000) {
                    historyManager.recordInterval();
                    historyManager.firstTime = now;
                }
                // recorder and lastTime always move to the latest update, so the next comparison
                // is made against this one.
                historyManager.recorder = lastUpdate;
                historyManager.lastTime = now;
            }
            // The final SATELLITE argument is 1 only while the fix state is FIRST_FIX, TRACKING or
            // RECOVERED, and 0 for any other state or for a value that is not a FixState.
            app.state.EventType fixState = gpsSession.getState(EventCategory.GPS_FIX);
            sessionManager.setGnssState(EventCategory.SATELLITE, now, prevUsage, satelliteInfo.top6Avg, 
                satelliteInfo.visibleSv, satelliteInfo.count35, satelliteInfo.count30,
                satelliteInfo.count25,
                    fixState instanceof FixState
                        && (fixState == FixState.FIRST_FIX || fixState == FixState.TRACKING
                            || fixState == FixState.RECOVERED) ? 1 : 0);
        }
    }

    // Empty hooks in the base class for logging start and finish.
    public void onLoggingStarted(long now, boolean isSuccess) { }

    public void onLoggingFinished(long now, boolean isSuccess) { }

    public void onScreenStateChanged(long now, boolean isScreenOn) {
        // Only the FlpEventManager fans out screen changes; peers that pass EntryFilter 2 get a
        // StateChangeConsumer with selector 0 and the screen flag.
        if (!(this instanceof FlpEventManager)) {
            return;
        }
        mAllServiceManagerMap.values()
            .stream()
            .filter(new EntryFilter(2))
            .forEach(new StateChangeConsumer(now, 0, isScreenOn));
    }

    // Does nothing in the base class.
    public void checkExpiredData(long now) {
    }

    public void onUserSwitched(long now, int userId) {
        // Only the FlpEventManager fans out user switches, with EntryFilter 12 and a
        // ModeChangeConsumer carrying the user id and selector 1.
        if (!(this instanceof FlpEventManager)) {
            return;
        }
        mAllServiceManagerMap.values()
            .stream()
            .filter(new EntryFilter(12))
            .forEach(new ModeChangeConsumer(now, userId, 1));
    }

    public void onBatteryStateChanged(long now, int batteryState) {
        // Only the FlpEventManager fans out battery state, with EntryFilter 14 and a
        // ModeChangeConsumer carrying the state and selector 2.
        if (!(this instanceof FlpEventManager)) {
            return;
        }
        mAllServiceManagerMap.values()
            .stream()
            .filter(new EntryFilter(14))
            .forEach(new ModeChangeConsumer(now, batteryState, 2));
    }

    // Installs the shared peer map, and must run before any method that reads it. The reference
    // itself is stored, so every manager given the same map sees later changes to it.
    public void setAllServiceManagerMap(Map<LogCategory, ManagerBase> allServiceManagerMap) {
        mAllServiceManagerMap = allServiceManagerMap;
    }

    public void onEngineStatusChanged(long now, boolean isEnabled) {
        // Only the GnssEngineManager fans out engine status, giving peers that pass EntryFilter 8
        // a StateChangeConsumer with selector 1 and the enabled flag.
        if (this instanceof GnssEngineManager) {
            mAllServiceManagerMap.values()
                .stream()
                .filter(new EntryFilter(8))
                .forEach(new StateChangeConsumer(now, 1, isEnabled));
        }
    }

    // Clears issue-tracker state on the engine manager: it drops the logger holder and stops and
    // discards the silent log controller. The NMEA listener is removed only when nmeaListenerAdded
    // shows it was registered, and that flag is then cleared.
    public final void onIssueTrackerRemoved() {
        GnssEngineManager engineManager = (GnssEngineManager) mAllServiceManagerMap.get(LogCategory.GNSS_ENGINE);
        if (engineManager != null) {
            if (engineManager.loggerHolder != null) {
                engineManager.loggerHolder = null;
            }
            SilentLogController silentLogController = engineManager.silentLogController;
            if (silentLogController != null) {
                silentLogController.requestStop(false);
                engineManager.silentLogController = null;
            }
            if (engineManager.nmeaListenerAdded) {
                engineManager.locationManager.removeNmeaListener(engineManager.nmeaListener);
                engineManager.nmeaListenerAdded = false;
            }
        }
    }

    // Does nothing unless LocationHelper.issueTrackerInstalled is set.
    public final void onIssueTrackerEnabled(long now, boolean isEnabled) {
        GnssEngineManager engineManager = (GnssEngineManager) mAllServiceManagerMap.get(LogCategory.GNSS_ENGINE);
        if (engineManager != null && LocationHelper.issueTrackerInstalled) {
            // The logger holder is built once and reused across toggles; only
            // onIssueTrackerRemoved clears it.
            if (engineManager.loggerHolder == null) {
                engineManager.loggerHolder = new LocationManagerController(engineManager.locationController);
            }
            engineManager.issueTrackerEnabled = isEnabled;
            NmeaListener nmeaListener = engineManager.nmeaListener;
            LocationManager locationManager = engineManager.locationManager;
            // Enabling records the on time and registers the NMEA listener once. Disabling records
            // the off time and unregisters the listener only if it was registered.
            if (isEnabled) {
                engineManager.issueTrackerOnTime = now;
                if (!engineManager.nmeaListenerAdded) {
                    // Without fine location permission the method returns here. issueTrackerEnabled is
                    // already updated at that point, and the loggers and silent log controller are
                    // left untouched.
                    if (PackageManager.PERMISSION_GRANTED != engineManager.mAppContext.checkPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())) {
                        android.support.v4.media.session.FlpLog.error("GnssEngineManager_FLP", "return");
                        return;
                    }
                    // nmeaListenerAdded holds whether addNmeaListener succeeded. It gates every later
                    // removeNmeaListener call, so the listener is only removed after being added.
                    engineManager.nmeaListenerAdded = locationManager.addNmeaListener(nmeaListener, engineManager);
                }
            } else {
                engineManager.issueTrackerOffTime = now;
                if (engineManager.nmeaListenerAdded) {
                    locationManager.removeNmeaListener(nmeaListener);
                    engineManager.nmeaListenerAdded = false;
                }
            }
            // From here on, all three loggers in the holder follow issueTrackerEnabled. The casts
            // expect userInfo, context and callback to hold an NmeaLogger, a PositionLogger and an
            // ExtraLogger.
            LocationManagerController loggerHolder = engineManager.loggerHolder;
            boolean trackerEnabled = engineManager.issueTrackerEnabled;
            NmeaLogger nmeaLogger = (NmeaLogger) loggerHolder.userInfo;
            nmeaLogger.running = trackerEnabled;
            nmeaLogger.onIssueTrackerOrEngineChanged(trackerEnabled, nmeaLogger.active);
            PositionLogger positionLogger = (PositionLogger) loggerHolder.context;
            // The position log file is touched only on a real change of state. Turning on without
            // a file creates one in the issue tracker directory, named from the current timestamp
            // with a _pos.txt suffix; turning off with a file flushes the history and then resets
            // the logger. running is updated afterwards in either case.
            if (positionLogger.running != trackerEnabled) {
                android.support.v4.media.session.FlpLog.info("PositionLogger_FLP",
                    "Issue tracker is changed to " + trackerEnabled);
                boolean hasFile = positionLogger.hasFile();
                if (trackerEnabled && !hasFile) {
                    positionLogger.fileName = "/data/log/gps/issuetracker/".concat(UtLogger.formatTimestampName());
                    positionLogger.createLogFile(positionLogger.fileName + "_pos.txt");
                } else if (!trackerEnabled && hasFile) {
                    positionLogger.flushHistory();
                    positionLogger.resetState();
                }
                positionLogger.running = trackerEnabled;
            }
            ((ExtraLogger) loggerHolder.callback).running = trackerEnabled;
            // A silent log controller is created only when LocationHelper.qcChipset is set;
            // without one the remaining step is skipped.
            if (engineManager.silentLogController == null && LocationHelper.qcChipset) {
                engineManager.silentLogController = new SilentLogController(engineManager.mAppContext);
            }
            SilentLogController silentLogController = engineManager.silentLogController;
            if (silentLogController != null) {
                if (!silentLogController.enabled) {
                    silentLogController.enabled = true;
                }
                silentLogController.issueTrackerOn = isEnabled;
                android.support.v4.media.session.FlpLog.info("SilentLogController_FLP",
                    "onChangedIssueTracker, isEnabled : " + isEnabled);
                // Once enabled, the controller stops when the tracker goes off and re-evaluates
                // when it comes back on.
                if (!silentLogController.issueTrackerOn) {
                    silentLogController.requestStop(false);
                } else {
                    silentLogController.reevaluate();
                }
            }
        }
    }

    public final void onHandleQcEngineEnabled(long now, boolean isReset, boolean isRestored) {
        FusedRequestManager sessionManager = (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        // Acts only while ssrRecovering is set. The flag is cleared on the first call whatever
        // isReset holds, and the RESET state 0 is recorded only when isReset is true.
        if (sessionManager != null && sessionManager.ssrRecovering) {
            sessionManager.ssrRecovering = false;
            if (isReset) {
                android.support.v4.media.session.FlpLog.info("GpsSessionManager_FLP", "Engine state is recovered from ssr");
                sessionManager.setGnssState(EventCategory.RESET, now, 0);
            }
        }
    }

    public final void onMeasurementCallbackEnabled(long now, boolean isStarted) {
        FrameworkManager locationMonitor = (FrameworkManager) mAllServiceManagerMap.get(LogCategory.LOC_FRAMEWORK);
        if (locationMonitor != null) {
            Objects.requireNonNull(locationMonitor.navState);
        }
    }

    public final boolean onIsForegroundFromCache(int callingUid) {
        PackageInfoManager packageInfoManager = (PackageInfoManager) mAllServiceManagerMap.get(LogCategory.PACKAGE);
        boolean enabled = false;
        if (packageInfoManager != null) {
            // A cached uid returns its stored state at once. On a miss the running processes are
            // scanned and the first one with that uid decides: importance 100 counts as foreground
            // and 200 does not, the cut-off being 125. Only a found process is cached, so a uid
            // with no running process returns false and is scanned again on the next call.
            Boolean uidState = (Boolean) packageInfoManager.foregroundByUid.get(callingUid);
            if (uidState != null) {
                android.support.v4.media.session.FlpLog.debug("Found cached state[" + uidState + "] for uid=" + callingUid);
                enabled = uidState;
            } else {
                android.support.v4.media.session.FlpLog.warn("PackageInfoManager_FLP",
                    "Failed to find state in the cache for uid[" + callingUid
                        + "], so start to get from ActivityManager");
                boolean foreground = false;
                ActivityManager activityManager = packageInfoManager.activityManager;
                List<ActivityManager.RunningAppProcessInfo> processInfos = 
                    activityManager == null ? null : activityManager.getRunningAppProcesses();
                if (processInfos != null) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                        if (processInfo.uid == callingUid) {
                            foreground = processInfo.importance <= 125;
                            packageInfoManager.foregroundByUid.put(callingUid, foreground);
                            break;
                        }
                    }
                }
                enabled = foreground;
            }
        }
        return enabled;
    }

    public final String onGetPackageName(int uid, int originalPid, String originalPkgName) {
        PackageInfoManager pkgManager = (PackageInfoManager) mAllServiceManagerMap.get(LogCategory.PACKAGE);
        // The result falls back to "UNKNOWN"; with both ids 0 and no caller name it is returned at
        // once.
        String pkgName = "UNKNOWN";
        if (pkgManager != null) {
            boolean noIds = uid == 0 && originalPid == 0;
            boolean noPkgName = originalPkgName == null;
            if (noIds && noPkgName) {
                android.support.v4.media.session.FlpLog.debug("getPackageName, No valid info");
            } else {
                List<ActivityManager.RunningAppProcessInfo> processInfos = null;
                ActivityManager activityManager = pkgManager.activityManager;
                // The uid is checked for sharing only when both uid and pid are known. The package
                // count per uid is cached in uidPackageCount, with a null or empty package list
                // counting as 0, so the package manager is asked once per uid.
                if (uid != 0 && originalPid != 0) {
                    ConcurrentHashMap uidPackageCount = pkgManager.uidPackageCount;
                    Integer count = (Integer) uidPackageCount.get(uid);
                    if (count == null) {
                        PackageManager pm = pkgManager.context.getPackageManager();
                        String[] pkgs = pm.getPackagesForUid(uid);
                        int pkgCount = pkgs != null && pkgs.length != 0 ? pkgs.length : 0;
                        count = pkgCount;
                        uidPackageCount.put(uid, count);
                    }
                    // A uid with more than one package is resolved by pid: first the process name
                    // cached for that pid, otherwise the first running process with that pid,
                    // whose name is then cached. If that still gives "UNKNOWN", the caller's name
                    // is returned when one was given. For example, uid 10100 with 2 packages and
                    // pid 4321 running as process p returns p.
                    if (count > 1) {
                        android.support.v4.media.session.FlpLog.debug("getPackageName, sharedUid package's LMS or GMS request/remove");
                        ConcurrentHashMap sharedPkgNames = pkgManager.processNamesByPid;
                        pkgName = (String) sharedPkgNames.get(originalPid);
                        if (pkgName == null) {
                            pkgName = "UNKNOWN";
                            processInfos = activityManager != null ? activityManager.getRunningAppProcesses() : null;
                            if (processInfos != null) {
                                for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                                    if (processInfo != null && processInfo.pid == originalPid && 
                                        processInfo.processName != null) {
                                        sharedPkgNames.put(originalPid, processInfo.processName);
                                        pkgName = processInfo.processName;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!"UNKNOWN".equals(pkgName)) {
                            return pkgName;
                        }
                        if (null != originalPkgName) {
                            return originalPkgName;
                        }
                        return pkgName;
                    }
                }
                // With a known uid but no caller name, the name comes from the uidToPackage cache
                // or from the first running process with that uid, which is then cached; no match
                // gives "UNKNOWN".
                if (uid != 0 && originalPkgName == null) {
                    android.support.v4.media.session.FlpLog.debug("getPackageName, Non sharedUid package's GMS request/remove OR old version GMS request/remove");
                    ConcurrentHashMap packageNames = pkgManager.uidToPackage;
                    if (null != packageNames.get(uid)) {
                        return (String) packageNames.get(uid);
                    }
                    pkgName = "UNKNOWN";
                    processInfos = activityManager != null ? activityManager.getRunningAppProcesses() : null;
                    if (processInfos != null) {
                        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                            if (processInfo != null && processInfo.uid == uid && 
                                processInfo.processName != null) {
                                packageNames.put(uid, processInfo.processName);
                                pkgName = processInfo.processName;
                                break;
                            }
                        }
                    }
                    return pkgName;
                }
                // Every remaining case, including a single-package uid and a zero uid, returns the
                // caller's name, or "UNKNOWN" when that name is null.
                android.support.v4.media.session.FlpLog.debug("getPackageName, Non sharedUid package's LMS request/remove OR old version LMS request/remove");
                if (null == originalPkgName) {
                    return pkgName;
                }
                return originalPkgName;
            }
        }
        return pkgName;
    }

    public final void onUpdateExceptionCatcher(long now, String tag, String name, String message, boolean fatal) {
        // Calls made on the AssertManager itself return without recording; every other manager
        // forwards the caught exception to it.
        if (this instanceof AssertManager) {
            return;
        }
        AssertManager assertManager = (AssertManager) mAllServiceManagerMap.get(LogCategory.ASSERT);
        if (assertManager != null) {
            assertManager.recordCaughtCrash(now, tag, name, message, fatal);
        }
    }

    public final void onTrackingModeStarted(long now, ILocationRequestInfo requestInfo, boolean state) {
        ApiUsageManager apiUsageManager = (ApiUsageManager) mAllServiceManagerMap.get(LogCategory.API_USAGE);
        if (apiUsageManager != null) {
            // state true activates and false deactivates API usage tracking for the request.
            if (state) {
                apiUsageManager.activateUsage(now, requestInfo);
            } else {
                apiUsageManager.deactivateUsage(now, requestInfo);
            }
        }
    }

    public final String onGetPackageVersionName(String pkgName) {
        PackageInfoManager packageInfoManager = (PackageInfoManager) mAllServiceManagerMap.get(LogCategory.PACKAGE);
        // Gives the package's version name, or "UNKNOWN" when no package manager is registered.
        return packageInfoManager != null 
            ? packageInfoManager.getPackageVersion(pkgName) : "UNKNOWN";
    }

    public void onUpdateXoFieldCalQuality(long now, int calValue) {
        DeviceManager deviceManager = (DeviceManager) mAllServiceManagerMap.get(LogCategory.DEVICE);
        // Only the latest calibration quality and its time are kept; each call overwrites the
        // previous pair.
        if (deviceManager != null) {
            deviceManager.ftQualTime = now;
            deviceManager.ftQualIndicator = calValue;
        }
    }

    public final void onUpdateXtraStatus(long now, String... states) {
        FusedRequestManager fusedManager = (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        if (fusedManager != null) {
            // The xtra manager is created once, chosen by chipset flag in the order Qc, Lsi, then
            // the non-Qc manager, so qcChipset wins when both flags are set. Each status set
            // becomes an event; a non-null event is stored in the current session together with
            // the newest TriggerSession, which is appended only when it is not the same object as
            // the last one added.
            if (fusedManager.timedXtra == null) {
                Context context = fusedManager.mAppContext;
                if (LocationHelper.qcChipset) {
                    fusedManager.timedXtra = new QcXtraManager(context);
                } else if (LocationHelper.lsiChipset) {
                    fusedManager.timedXtra = new LsiXtraManager(context);
                } else {
                    fusedManager.timedXtra = new NonQcXtraManager(context);
                }
            }
            app.state.EventType eventType = fusedManager.timedXtra.handleXtraEvent(now, states);
            if (eventType != null) {
                GpsSession gpsSession = fusedManager.getCurrentSession();
                if (!gpsSession.reset) {
                    gpsSession.events.putBounded(now, eventType);
                    BoundedDeque statusHistory = fusedManager.timedXtra.sessions;
                    // An empty session history yields null. That null is appended like any other
                    // value and then skipped the same way on the next event.
                    TriggerSession triggerSession = statusHistory.isEmpty()
                        ? null : (TriggerSession) statusHistory.getLast();
                    if (gpsSession.xtraSessions == null) {
                        gpsSession.xtraSessions = new LinkedList<>();
                    } else if (!gpsSession.xtraSessions.isEmpty() && gpsSession.xtraSessions.getLast() == triggerSession) {
                        return;
                    }
                    gpsSession.xtraSessions.add(triggerSession);
                }
            }
        }
    }

    public void onNlpErrorUpdated(String errorSource, long errorTime, float error) {
        FusedRequestManager sessionManager = (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        if (sessionManager != null) {
            GpsSession gpsSession = sessionManager.getCurrentSession();
            // Only the largest NLP error of the current, non-reset session is kept, with its
            // source and time. With a stored maximum of 20, an error of 35 replaces it, while 20
            // or 10 leave it unchanged.
            if (!gpsSession.reset && gpsSession.maxNlpError < error) {
                gpsSession.maxNlpErrorSource = errorSource;
                gpsSession.maxNlpErrorTime = errorTime;
                gpsSession.maxNlpError = error;
            }
        }
    }

    public void onUpdateQcNoiseMessage(long now, float noiseScale) {
        FusedRequestManager fusedManager = (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        if (fusedManager != null) {
            // The noise scale is multiplied by 100 and truncated toward zero: 0.456 becomes 45.6
            // and is stored as 45 in the NOISE state.
            fusedManager.setGnssState(EventCategory.NOISE, now, (int) (noiseScale * 100.0f));
        }
    }

    public void onUpdateJammerMessage(long now, String jammerMessage) {
        FusedRequestManager fusedManager = (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        if (fusedManager != null) {
            try {
                // Expects slash-separated integers such as "1/2/3/4/5". A missing or non-numeric
                // field is logged and the event is dropped.
                String[] stateValues = jammerMessage.split("/");
                int state = Integer.parseInt(stateValues[0]);
                int second = Integer.parseInt(stateValues[1]);
                int third = Integer.parseInt(stateValues[2]);
                int fourth = Integer.parseInt(stateValues[3]);
                int fifth = Integer.parseInt(stateValues[4]);
                // Fields after the fifth are ignored, so "1/2/3/4/5/6" records the first five,
                // while "1/2/3" fails at the fourth index and is only logged.
                fusedManager.setGnssState(EventCategory.JAMMER, 
                    now, state, second, third, fourth, fifth);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e2) {
                android.support.v4.media.session.FlpLog.warn("GpsSessionManager_FLP", "Failed to convert jammer state, " + e2);
            }
        }
    }

    // Cache-only lookup in uidToPackage: unlike the three-argument overload it never scans running
    // processes, and a miss returns "UNKNOWN".
    public final String onGetPackageName(final int uid) {
        PackageInfoManager packageInfoManager = 
            (PackageInfoManager) mAllServiceManagerMap.get(LogCategory.PACKAGE);
        String pkgName = "UNKNOWN";
        if (packageInfoManager != null) {
            ConcurrentHashMap packageNames = packageInfoManager.uidToPackage;
            if (null != packageNames.get(uid)) {
                pkgName = (String) packageNames.get(uid);
            }
        }
        return pkgName;
    }

    public final String onGetPackageNameFromStack(Throwable throwable) {
        PackageInfoManager pkgInfoManager = (PackageInfoManager) mAllServiceManagerMap.get(LogCategory.PACKAGE);
        String pkgName = null;
        // Returns null when there is no package manager or no throwable. Otherwise it gives the
        // caller class found with the TRUE flag, retried with FALSE only when the first try gives
        // "UNKNOWN".
        if (pkgInfoManager != null && null != throwable) {
            pkgName = PackageInfoManager.findCallerClass(throwable, Boolean.TRUE);
            if ("UNKNOWN".equals(pkgName)) {
                pkgName = PackageInfoManager.findCallerClass(throwable, Boolean.FALSE);
            }
        }
        return pkgName;
    }

    public final boolean onHasLocationPermission(String pkgName) {
        PackageInfoManager pkgManager = (PackageInfoManager) mAllServiceManagerMap.get(LogCategory.PACKAGE);
        boolean hasPermission = false;
        if (pkgManager != null) {
            // Reports whether pkgName is a key of packageVersions; false when no package manager
            // is registered.
            hasPermission = pkgManager.packageVersions.containsKey(pkgName);
        }
        return hasPermission;
    }

    public final int onGetPermission(final String pkgName) {
        PackageInfoManager pkgManager = (PackageInfoManager) mAllServiceManagerMap.get(LogCategory.PACKAGE);
        int permission = -1;
        if (pkgManager != null) {
            ConcurrentHashMap packagePermissions = pkgManager.packagePermissions;
            // An uncached package defaults to 2 if it is a system package and -1 otherwise. A
            // default of 2 is returned without being stored. A cached or default -1 triggers
            // getPermissionLevel and caches its result, so a stored -1 is computed again on every
            // call.
            Integer level = (Integer) packagePermissions.getOrDefault(pkgName, 
                LocationHelper.isSystemPackage(pkgName) ? 2 : -1);
            if (level == null || level == -1) {
                level = pkgManager.getPermissionLevel(pkgName);
                packagePermissions.put(pkgName, level);
            }
            permission = level;
        }
        return permission;
    }

    public final Set<Integer> onGetUidForPackageNameSet(Set<String> pkgNames) {
        PackageInfoManager pkgManager = (PackageInfoManager) mAllServiceManagerMap.get(LogCategory.PACKAGE);
        Set<Integer> set = null;
        if (pkgManager != null) {
            // An empty set is returned when the input is null or empty, or when the package
            // manager, the activity manager or the process list is missing; those are the
            // immutable Collections.emptySet(). Otherwise a new HashSet collects the uid of each
            // running process whose name is in pkgNames, with duplicate uids collapsing into one.
            boolean empty = pkgNames == null || pkgNames.isEmpty();
            if (empty) {
                return Collections.emptySet();
            }
            ActivityManager activityManager = pkgManager.activityManager;
            if (activityManager == null) {
                set = Collections.emptySet();
            } else {
                List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
                if (processInfos == null) {
                    set = Collections.emptySet();
                } else {
                    set = new HashSet<>();
                    for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                        if (processInfo != null) {
                            String processName = processInfo.processName;
                            if (processName != null && pkgNames.contains(processName)) {
                                int uid = processInfo.uid;
                                android.support.v4.media.session.FlpLog.debug("getUidForPackageName, package[" + processName
                                    + "] is using Uid(" + uid + ")");
                                set.add(uid);
                            }
                        }
                    }
                }
            }
        } else {
            set = Collections.emptySet();
        }
        return set;
    }

    public final GpsSession onGetLastGpsSession() {
        FusedRequestManager sessionManager = 
            (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        GpsSession session;
        if (sessionManager != null) {
            // Gives the newest stored session, or the manager's emptySession when none is stored.
            // Without a session manager, each call builds a fresh GpsSession, so callers get
            // distinct objects.
            session = (GpsSession) sessionManager.sessions.peekLast();
            if (session == null) {
                session = sessionManager.emptySession;
            }
        } else {
            session = new GpsSession();
        }
        return session;
    }

    public final GpsSession onGetActiveSession() {
        FusedRequestManager sessionManager = 
            (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        // Gives the current session, or a new GpsSession when no session manager exists.
        return sessionManager != null ? sessionManager.getCurrentSession() : new GpsSession();
    }

    public final void onScpmUpdated(long now) {
        DataManager dataManager = (DataManager) mAllServiceManagerMap.get(LogCategory.DATA);
        if (dataManager != null) {
            // Reloads policy data only when the server version is strictly higher than the local
            // one. The server version is the integer after the first comma of the policy file's
            // first line, so "x,42" gives 42. An unavailable provider, a failed open, an empty
            // file, a missing field or a non-number leaves it at -1.
            GnssConfigParser scpmManager = dataManager.scpmContext;
            LocationStatsCollector connector = scpmManager.callback;
            // The policy content provider authority must resolve for the service to count as
            // available; the same check is repeated before the entries are read.
            boolean available = ((Context) ((NamedApi) connector.current).holder).getPackageManager()
                .resolveContentProvider("com.samsung.android.scpm.policy", 0) != null;
            long serverVersion = -1L;
            if (!available) {
                android.support.v4.media.session.FlpLog.warn("ScpmManager_FLP", "getServerVersion, service unavailable");
            } else {
                FileDescriptorResult result = ((NamedApi) connector.current).openPolicyFile(scpmManager.label);
                int resultCode = result.resultCode;
                ParcelFileDescriptor pfd = result.descriptor;
                if (resultCode == 1 && pfd != null) {
                    try {
                        Integer version = null;
                        try (Reader reader = new InputStreamReader(new FileInputStream(pfd.getFileDescriptor()),
                            StandardCharsets.UTF_8)) {
                            String line = new BufferedReader(reader).readLine();
                            if (line != null) {
                                version = Integer.parseInt(line.split(",")[1]);
                            }
                        }
                        if (version != null) {
                            serverVersion = version;
                        }
                    } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        android.support.v4.media.session.FlpLog.warn("ScpmManager_FLP",
                            "Failed to get scpm server version, " + e);
                    }
                } else {
                    android.support.v4.media.session.FlpLog.warn("ScpmManager_FLP",
                        "getServerVersion error, result : " + resultCode + " , pfd= " + pfd);
                }
            }
            long localVersion = dataManager.getPolicyVersion();
            // With local version 5, a server version of 7 triggers a reload, while 5 or -1 does
            // not.
            if (serverVersion <= localVersion) {
                android.support.v4.media.session.FlpLog.info("DataManager_FLP",
                    "New version[" + serverVersion + "] is not higher than local version[" + localVersion + "]");
            } else {
                android.support.v4.media.session.FlpLog.warn("DataManager_FLP", "New version is higher than local");
                // The file is opened a second time to read the entries, skipping the version line
                // and every line parseConfig returns null for. The data is processed before the
                // new version is stored, so an exception from processPolicyData leaves the old
                // local version in place.
                ArrayList dataInfoList = new ArrayList<>();
                LocationStatsCollector dbConnector = scpmManager.callback;
                if (((Context) ((NamedApi) dbConnector.current).holder).getPackageManager()
                    .resolveContentProvider("com.samsung.android.scpm.policy", 0) != null) {
                    FileDescriptorResult dbResult = ((NamedApi) dbConnector.current).openPolicyFile(scpmManager.label);
                    if (dbResult.resultCode == 1) {
                        ParcelFileDescriptor dbPfd = dbResult.descriptor;
                        if (dbPfd != null) {
                            dataInfoList = new ArrayList<>();
                            try (Reader reader = new InputStreamReader(new FileInputStream(dbPfd.getFileDescriptor()),
                                StandardCharsets.UTF_8)) {
                                BufferedReader bufferedReader = new BufferedReader(reader);
                                // the first line holds the version, not a data entry
                                bufferedReader.readLine();
                                String line;
                                while ((line = bufferedReader.readLine()) != null) {
                                    ConfigEntry dataInfo = GnssConfigParser.parseConfig(line);
                                    if (dataInfo != null) {
                                        dataInfoList.add(dataInfo);
                                    }
                                }
                            } catch (IOException e) {
                                android.support.v4.media.session.FlpLog.warn("ScpmManager_FLP",
                                    "getDbDataInfoList, IOException " + e);
                            }
                        }
                    }
                }
                dataManager.processPolicyData(now, dataInfoList, true);
                dataManager.setLocalVersion(serverVersion);
            }
        }
    }

    public final void onScpmClearData() {
        DataManager dataManager = (DataManager) mAllServiceManagerMap.get(LogCategory.DATA);
        if (dataManager != null) {
            // Re-registration runs after 60 seconds on a newly created single-thread scheduler,
            // which is shut down so that its thread ends once the task has run.
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.schedule(dataManager::registerWithScpm, 60, TimeUnit.SECONDS);
            scheduler.shutdown();
        }
    }

    public final void onFolderStateChanged(long now, boolean state) {
        FusedRequestManager sessionManager = (FusedRequestManager) mAllServiceManagerMap.get(LogCategory.SESSION);
        if (sessionManager != null) {
            // The folder state is forwarded as FOLDER 1 when open and 0 when closed.
            sessionManager.setGnssState(EventCategory.FOLDER, now, state ? 1 : 0);
        }
    }

    public final void onFlipFolderEventReceived(long now, boolean state) {
        DeviceManager deviceManager = (DeviceManager) mAllServiceManagerMap.get(LogCategory.DEVICE);
        // Applies only while LocationHelper.foldable is set.
        if (deviceManager != null && LocationHelper.foldable) {
            deviceManager.chipsetInfo.folderOpen = state;
            deviceManager.onFolderStateChanged(now, state);
        }
    }

    public final void onStoppedByMotion(boolean enabled) {
        SettingManager settingManager = (SettingManager) mAllServiceManagerMap.get(LogCategory.SETTING);
        // Appends a low-power entry only when the motion flag really changes. The new entry copies
        // the last one, is stamped with elapsedRealtime because the caller passes no time, and
        // carries the new flag. An empty history is only logged.
        if (settingManager != null) {
            BoundedDeque entries = settingManager.lowPowerModeEntries;
            if (entries.isEmpty()) {
                android.support.v4.media.session.FlpLog.warn("SettingManager_FLP", "stoppedByMotion, not initialized setting");
            } else {
                long now = SystemClock.elapsedRealtime();
                PowerSaveState lastEntry = (PowerSaveState) entries.getLast();
                if (enabled != lastEntry.motion) {
                    PowerSaveState newEntry = new PowerSaveState(now, lastEntry);
                    newEntry.motion = enabled;
                    settingManager.addLowPowerEntry(newEntry);
                }
            }
        }
    }

    // Writes one JSON-style line per crash to the issue tracker crash history file, only while the
    // ExtraLogger is running, and creates the file on the first write. With no logger holder
    // nothing is written. A line reads
    // {"time":"...","task":"<swVersion>","name":"<fileName>","line":"<fileLine>","message":"<message>"}.
    public void onCpCrashReported(long now, AssertRecord info) {
        GnssEngineManager engineManager = (GnssEngineManager) mAllServiceManagerMap.get(LogCategory.GNSS_ENGINE);
        if (engineManager != null) {
            LocationManagerController logger = engineManager.loggerHolder;
            if (logger != null) {
                UtLogger utLogger = (ExtraLogger) logger.callback;
                if (utLogger.running) {
                    if (!utLogger.hasFile()) {
                        utLogger.createLogFile("/data/log/gps/issuetracker/crash_history.txt");
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("{\"time\":\"");
                    CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", now, sb, "\",\"task\":\"");
                    sb.append(info.swVersion);
                    sb.append("\",\"name\":\"");
                    sb.append(info.fileName);
                    sb.append("\",\"line\":\"");
                    sb.append(info.fileLine);
                    sb.append("\",\"message\":\"");
                    sb.append(info.message);
                    sb.append("\"}\n");
                    utLogger.writeLog(sb.toString());
                }
            }
        }
    }
}
