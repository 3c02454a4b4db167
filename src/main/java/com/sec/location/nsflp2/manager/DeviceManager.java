/*
 * Gathers device and GNSS chipset facts into the shared DeviceStatus singleton and keeps screen,
 * battery, user and lid state there. At bind it reads the NSFLP feature level and sensor hub
 * support, detects the chipset from the GNSS hardware model name, applies the CSC sales code and
 * registers a lid listener on devices that report a lid state. Boot completion retries chipset
 * detection if bind failed, records the UI mode and marks boot done. terminate clears the ready
 * flag and unregisters the lid listener. describeChipset and appendCarModeHistory render the
 * collected state as text.
 */
package com.sec.location.nsflp2.manager;

import android.support.v4.media.session.FlpLog;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SemSystemProperties;

import java.util.concurrent.atomic.AtomicInteger;

import app.collections.BoundedDeque;
import gps.utlog.LocationManagerController;
import lid.DeviceStateListener;
import lid.LidStateListener;
import locationhelper.LocationHelper;
import app.brimevia.model.DeviceStatus;
import app.brimevia.model.LocationPolicy;
import app.brimevia.model.StateMapper;
import app.brimevia.model.StatusSingleton;
import app.brimevia.model.TimeFormat;
import location.flp.LinePrinter;

public final class DeviceManager extends ManagerBase implements DeviceStateListener {

    public final DeviceStatus chipsetInfo = StatusSingleton.INSTANCE;
    public final BoundedDeque carModeHistory = new BoundedDeque(0x64);
    /**
     * Set only after detectChipset succeeds; while it is false, initBootComplete retries
     * detection.
     */
    public boolean chipsetReady = false;
    /**
     * -1 means unset; describeChipset prints the FT_QUAL part only when this differs from -1.
     */
    public long ftQualTime = -1;
    public int ftQualIndicator = -1;

    public final LocationManagerController controller;

    public LidStateListener lidStateListener;

    public DeviceManager(Context context, LocationManagerController controller, Looper looper) {
        super(context, looper);
        this.controller = controller;
    }

    public static void applyFeatureLevel() {
        // A first API level of 29 or more turns on NFW proxy support; a missing property yields -1
        // and so false. A product name containing ldu also marks an LDU binary.
        int firstApiLevel = SemSystemProperties.getInt("ro.product.first_api_level", -1);
        boolean isTracking = firstApiLevel >= 29;

        FlpLog.debug("DeviceManager_FLP", "firstApiLevel=" + firstApiLevel + ",supportNfwProxy=" + isTracking);
        LocationHelper.setNfwProxySupported(isTracking);

        String productName = SemSystemProperties.get("ro.product.name");
        if (productName != null && productName.contains("ldu")) {
            LocationHelper.setLduBinary();
            FlpLog.debug("DeviceManager_FLP", "LDU binary");
        }
    }

    /**
     * Produces two lines, for example "[GNSS_CHIPSET] name / chip / region" then "[HW] Revision
     * rev / RF_CAL=Unknown". The FT_QUAL part is appended only when ftQualTime is set.
     */
    public final String describeChipset() {
        DeviceStatus status = chipsetInfo;
        var sb = new StringBuilder();
        sb.append("[GNSS_CHIPSET] ");

        String vendorName = StateMapper.vendorName(status.getChipVendor());
        sb.append(vendorName);

        sb.append(" / ");
        String chipInfo = status.getChipInfo();
        sb.append(chipInfo);

        sb.append(" / ");
        String region = status.getRegion();
        sb.append(region);

        sb.append("\n[HW] Revision ");
        String revision = status.getRevision();
        sb.append(revision);

        sb.append(" / RF_CAL=");
        String rfCal = SemSystemProperties.get("ril.rfcal_date", "Unknown");
        sb.append(rfCal);

        if (ftQualTime != -1L) {
            var fmt = TimeFormat.format(ftQualTime);
            sb.append(" / FT_QUAL_IND=").append(ftQualIndicator).append("(").append(fmt).append(")");
        }

        return sb.toString();
    }

    /**
     * Reloads hardware info, stores the board revision and applies vendor-specific steps; returns
     * false only when the vendor code is 1.
     */
    public final boolean detectChipset() {
        loadGnssHardwareInfo();

        String revision = null;
        try {
            // hw_rev is preferred, with revision as the fallback when it is absent or empty. If a
            // read throws, the value read so far is stored, possibly null.
            revision = SemSystemProperties.get("ro.boot.hw_rev", null);
            if (revision == null || revision.isEmpty()) {
                revision = SemSystemProperties.get("ro.boot.revision", null);
            }
        } catch (RuntimeException e) {
            FlpLog.error("DeviceManager_FLP", "getHwRevision, Failed to get System property: " + e);
        }

        DeviceStatus status = chipsetInfo;
        status.setRevision(revision);

        // Vendor code 2 sets the global minimum interval to 5000 ms; vendor code 5 triggers one
        // more load of the hardware info.
        if (status.getChipVendor() == 2) {
            LocationPolicy.MIN_INTERVAL_MS = 5000L;
        } else if (status.getChipVendor() == 5) {
            FlpLog.warn("DeviceManager_FLP", "Retry to load the GNSS chip info in boot_complete");
            loadGnssHardwareInfo();
        }

        return status.getChipVendor() != 1;
    }

    /**
     * Parses the comma-separated model name as vendor, chip info and region. The region sits at
     * index 2, or at index 3 when the vendor code is 5. So "V,CHIP,R1" gives chip CHIP and region
     * R1, while a vendor-5 string "V,CHIP,X,R2" gives region R2. Strings with more than four parts
     * are ignored, and an unmatched vendor keeps the previous vendor code.
     */
    public final void loadGnssHardwareInfo() {
        LocationManager manager = (LocationManager) mAppContext.getSystemService("location");
        String hwModel = null;
        if (manager != null) {
            hwModel = manager.getGnssHardwareModelName();
        }
        FlpLog.debug("DeviceManager_FLP", "getGnssHardwareModelName()=" + hwModel);

        DeviceStatus status = chipsetInfo;

        if (hwModel != null && !hwModel.isEmpty()) {
            var parts = hwModel.split(",");
            if (parts.length > 4) {
                FlpLog.warn("DeviceManager_FLP", "Unknown string value from GnssHardwareModelName");
            } else {
                // Index 0 is handled first, so the vendor code is already set when the region
                // index is chosen.
                for (int i = 0; i < parts.length; ++i) {
                    if (i == 0) {
                        String vendorKey = parts[i].trim();
                        if (vendorKey.equals("qcom")) {
                            status.setChipVendor(2);
                        } else if (vendorKey.equals("Broadcom")) {
                            status.setChipVendor(3);
                        } else if (vendorKey.equals("S.LSI")) {
                            status.setChipVendor(4);
                        } else if (vendorKey.equals("MediaTek") || vendorKey.contains("MTK")) {
                            status.setChipVendor(5);
                        }
                    } else if (i == 1) {
                        status.chipInfo = parts[i].trim();
                    } else if (status.chipVendor != 5 && i == 2 || status.chipVendor == 5 && i == 3) {
                        status.region = parts[i].trim();
                    }
                }
            }
        }

        // A matching Build.HARDWARE overrides the parsed values, setting vendor code 2 and chip
        // info from SOC_MODEL whatever the model name said.
        if ("qcom".equals(Build.HARDWARE)) {
            status.setChipVendor(2);
            status.chipInfo = Build.SOC_MODEL;
        }

        FlpLog.debug("DeviceManager_FLP", "Gnss chipset vendor=" + StateMapper.vendorName(status.chipVendor) + " / chipInfo=" + status.chipInfo + " / swVersion=" + status.region);
    }

    /**
     * LinePrinter shares the counter; if the counter is odd after all entries, a newline closes
     * the last line.
     */
    public final void appendCarModeHistory(StringBuilder sb) {
        var counter = new AtomicInteger();
        var printer = new LinePrinter(sb, counter, 4);
        carModeHistory.forEach(printer);
        if (counter.get() % 2 != 0) {
            sb.append("\n");
        }
    }

    @Override
    public final void initBindComplete(long timestampMillis) {
        PackageManager pm = mAppContext.getPackageManager();
        String FEATURE_NSFLP = "com.sec.feature.nsflp";
        int featureLevel = com.samsung.android.SemExtras.getSystemFeatureLevel(pm, FEATURE_NSFLP);
        LocationHelper.setFeatureLevel(featureLevel);
        boolean hasSensorHub = pm.hasSystemFeature("com.sec.feature.sensorhub");
        LocationHelper.setHasSensorHub(hasSensorHub);

        FlpLog.debug("DeviceManager_FLP", "NSFLP version=" + LocationHelper.getVersion() + " (featureLevel=" + LocationHelper.getFeatureLevel() + ")");

        // On failure chipsetReady stays false so initBootComplete can retry.
        boolean hasChipset = detectChipset();
        if (hasChipset) {
            applyFeatureLevel();
            chipsetReady = true;
        }

        boolean isFoldable;
        InputManager inputManager = mAppContext.getSystemService(InputManager.class);
        DeviceStatus status = chipsetInfo;
        if (inputManager != null) {
            // A lid state above -1 is taken as lid support, and only then is a listener registered
            // and the folder state read.
            boolean supported = com.samsung.android.SemExtras.getLidState(inputManager) > -1;

            isFoldable = supported;

            if (supported) {
                // The listener is created once and reused if bind runs again.
                if (lidStateListener == null) {
                    lidStateListener = new LidStateListener(this);
                }

                com.samsung.android.SemExtras.registerOnLidStateChangedListener(inputManager, lidStateListener, this);
                int lidState = com.samsung.android.SemExtras.getLidState(inputManager);
                // Lid state 0 means the folder is open; any other state means it is closed.
                status.setFolderOpen(lidState == 0);

                FlpLog.debug("DeviceManager_FLP", "Success to register lidStateListener, current folder state=" + status.isFolderOpen());
            }
        } else {
            isFoldable = false;
        }

        if (isFoldable) {
            FlpLog.debug("DeviceManager_FLP", "Support the feature for foldable type device");
            LocationHelper.setFoldable();
        } else {
            FlpLog.debug("DeviceManager_FLP", "Not foldable device");
        }

        // The sales code falls back to unknown_csc when the property is missing.
        String salesCode = SemSystemProperties.get("ro.csc.sales_code", "unknown_csc");
        DeviceStatus.applyCscCode(salesCode);
        status.markStarted();
    }

    @Override
    public final void initBootComplete(long timestampMillis) {
        if (!chipsetReady) {
            FlpLog.warn("DeviceManager_FLP", "Retry to get chipset info in boot complete");
            boolean success = detectChipset();
            if (success) {
                applyFeatureLevel();
                chipsetReady = true;
            } else {
                FlpLog.error("DeviceManager_FLP", "Still failed to initialize chipset info");
            }
        }

        int providerLevel = LocationHelper.getLevel();
        DeviceStatus status = chipsetInfo;
        // When the level is 1, the sales code is applied again at boot completion, on top of the
        // bind-time call.
        if (providerLevel == 1) {
            String salesCode = SemSystemProperties.get("ro.csc.sales_code", "unknown_csc");
            DeviceStatus.applyCscCode(salesCode);
        }

        status.markBootCompleted();

        UiModeManager uiModeManager = (UiModeManager) mAppContext.getSystemService("uimode");
        if (uiModeManager != null) {
            int modeType = uiModeManager.getCurrentModeType();
            status.setUiModeType(modeType);
            FlpLog.debug("DeviceManager_FLP", "Current UI_MODE=" + modeType);
        }
    }

    @Override
    public final void onBatteryStateChanged(long timestamp, int newState) {
        DeviceStatus status = chipsetInfo;
        // A repeated state is ignored. States 1, 2 and 4 set charging; any other state clears
        // it.
        if (newState == status.plugType) {
            return;
        }
        status.plugType = newState;
        // Example: going from 2 to 4 updates plugType but leaves charging true; going from 4 to 0
        // clears charging.
        boolean enabled = newState == 1 || newState == 2 || newState == 4;
        if (enabled != status.charging) {
            status.charging = enabled;
        }
    }

    @Override
    public final void onScreenStateChanged(long timestamp, boolean enabled) {
        chipsetInfo.screenOn = enabled;
    }

    @Override
    public final void onUserSwitched(long timestamp, int userId) {
        chipsetInfo.userId = userId;
    }

    @Override
    public final void terminate(long timestampMillis) {
        // Cleared so that a later bind detects the chipset again.
        chipsetReady = false;
        if (lidStateListener != null) {
            InputManager inputManager = mAppContext.getSystemService(InputManager.class);
            // Without an InputManager the listener reference is kept, so a later terminate tries
            // again.
            if (inputManager != null) {
                FlpLog.debug("DeviceManager_FLP", "Unregister OnLidStateChangedListener");
                com.samsung.android.SemExtras.unregisterOnLidStateChangedListener(inputManager, lidStateListener);
                lidStateListener = null;
            }
        }
    }

}
