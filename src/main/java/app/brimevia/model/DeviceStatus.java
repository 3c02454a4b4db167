/*
 * Mutable device state held in one process-wide instance, which getInstance returns from
 * StatusSingleton. Most members are plain getters and setters, but setChipVendor and applyCscCode
 * also write static LocationHelper fields, so they affect code beyond this object. Start and
 * boot-complete times use elapsed realtime.
 */
package app.brimevia.model;

import android.os.SystemClock;
import android.os.UserHandle;

import app.collections.BoundedDeque;
import locationhelper.LocationHelper;

public final class DeviceStatus {
    public boolean started = false;
    public long startTime = 0L;
    public boolean bootCompleted = false;
    public boolean screenOn = false;
    public boolean folderOpen = false;
    /**
     * Defaults of 1 apply until the matching setter is called.
     */
    public int uiModeType = 1;
    public int chipVendor = 1;
    public String chipInfo = "Unknown";
    public String region = "Unknown";
    public String modelName;
    public String countryIso;
    public boolean charging;
    /**
     * -1 means boot completion has not been recorded; markBootCompleted replaces it.
     */
    public long bootCompleteTime = -1L;
    /**
     * Read once when the instance is created.
     */
    public int userId = UserHandle.myUserId();
    public String revision = null;
    public int plugType = -1;
    /**
     * Created with capacity 86400.
     */
    public final BoundedDeque feedCache = new BoundedDeque(86400);

    public static DeviceStatus getInstance() {
        return StatusSingleton.INSTANCE;
    }

    /**
     * "unknown_csc" leaves LocationHelper.level unchanged; "ATT" sets 2; any other code, including
     * null, sets 3.
     */
    public static void applyCscCode(String code) {
        if (!"unknown_csc".equals(code)) {
            boolean isAtt = "ATT".equals(code);
            byte level;
            if (isAtt) {
                level = 2;
            } else {
                level = 3;
            }

            LocationHelper.level = level;
        }
    }

    public final int getUserId() {
        return this.userId;
    }

    public final String getChipInfo() {
        return this.chipInfo;
    }

    public final String getRegion() {
        return this.region;
    }

    public final int getChipVendor() {
        return this.chipVendor;
    }

    public final String getRevision() {
        String currentRevision = this.revision;
        // A revision that was never set is reported as "unknown_rev" instead of null.
        return currentRevision == null ? "unknown_rev" : currentRevision;
    }

    public final boolean isFolderOpen() {
        return this.folderOpen;
    }

    /**
     * Elapsed realtime, so boot-complete age is unaffected by wall-clock changes.
     */
    public final void markBootCompleted() {
        this.bootCompleteTime = SystemClock.elapsedRealtime();
        this.bootCompleted = true;
    }

    public final void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    public final void setFolderOpen(boolean open) {
        this.folderOpen = open;
    }

    /**
     * Mode 2 sets qcChipset and mode 4 sets lsiChipset. These flags are only ever set to true
     * here, so a later call with another mode leaves an earlier flag on.
     */
    public final void setChipVendor(int mode) {
        this.chipVendor = mode;
        if (mode == 2) {
            LocationHelper.qcChipset = true;
        } else if (mode == 4) {
            LocationHelper.lsiChipset = true;
        }
    }

    public final void setRevision(String revision) {
        this.revision = revision;
    }

    /**
     * Set the flag and take the stamp together so startTime is meaningful whenever started is
     * true.
     */
    public final void markStarted() {
        this.started = true;
        this.startTime = SystemClock.elapsedRealtime();
    }

    public final void setUiModeType(int modeType) {
        this.uiModeType = modeType;
    }
}
