/*
 * Turns one comma-separated configuration line into a ConfigEntry, or null when the line is
 * refused. A CONFIG line must name this device. Its vendor field is checked against the chip
 * vendor in the shared DeviceStatus. Its model, PDA build and region fields then go through
 * matchesDevice against system properties and the stored region. NSFLP_FEATURE lines are accepted
 * without any device check, and every other category is refused. Both parsing methods are static
 * and read no instance fields.
 */
package gnss;

import android.content.Context;
import android.os.SemSystemProperties;

import app.control.LocationStatsCollector;
import app.brimevia.model.DeviceStatus;
import app.brimevia.model.StateMapper;
import app.brimevia.model.StatusSingleton;

import db.ConfigEntry;

import java.util.Arrays;

public final class GnssConfigParser {
    public final Context context;
    public final LocationStatsCollector callback;
    public String label;

    public GnssConfigParser(Context context, LocationStatsCollector statsCollector) {
        this.context = context;
        this.callback = statsCollector;
    }

    /**
     * An allowed list is either ALL or values separated by underscores, compared by exact,
     * case-sensitive equality. For example, A_B accepts B but rejects b and AB. A null list
     * rejects every value.
     */
    public static boolean matchesDevice(String allowedList, String currentValue) {
        if (allowedList == null) {
            return false;
        }
        if ("ALL".equals(allowedList)) {
            return true;
        }
        // A null currentValue is never in the split list, so it is rejected with a warning like
        // any other mismatch.
        if (!Arrays.asList(allowedList.split("_")).contains(currentValue)) {
            android.support.v4.media.session.FlpLog.warn(
                    "ScpmManager_FLP",
                    "Not matching with target[" + allowedList + "], current=" + currentValue
            );
            return false;
        }
        return true;
    }

    /**
     * The layout is category,key,trigger,value, and a CONFIG line adds vendor,model,pda,region.
     * The first four fields are read before the category is looked at, so every line needs at
     * least four fields. A refused line is logged and returns null.
     */
    public static ConfigEntry parseConfig(String line) {
        // String.split drops trailing empty fields, so a CONFIG line whose region field is empty
        // counts as seven fields and is refused by the length check below.
        String[] tokens = line.split(",");
        String source = tokens[0];
        String key = tokens[1];
        String trigger = tokens[2];
        String value = tokens[3];

        switch (source) {
            case "CONFIG":
                if (tokens.length < 8) {
                    android.support.v4.media.session.FlpLog.warn("ScpmManager_FLP", "Invalid configuration value");
                    return null;
                }

                String targetVendor = tokens[4];
                String targetModel = tokens[5];
                String targetPda = tokens[6];
                String targetRegion = tokens[7];
                if (targetVendor == null) {
                    android.support.v4.media.session.FlpLog.warn("ScpmManager_FLP", "Invalid vendor code");
                    android.support.v4.media.session.FlpLog.warn("ScpmManager_FLP", "Not matched with current device for GnssConfiguration");
                    return null;
                }
                // Chip vendor and region both come from the shared StatusSingleton instance, so
                // the result depends on what that instance holds at the moment the line is parsed.
                DeviceStatus deviceStatus = StatusSingleton.INSTANCE;
                int vendor = deviceStatus.chipVendor;
                // Vendor "1" requires chipVendor 3 and vendor "2" requires chipVendor 2. Any other
                // vendor code passes this check and goes on to the per-field match.
                if ((!"1".equals(targetVendor) || vendor == 3) && (!"2".equals(targetVendor) || vendor == 2)) {
                    // All three fields must match. Any of them may be ALL to skip its own check.
                    if (!matchesDevice(targetModel, SemSystemProperties.get("ro.product.model")) ||
                            !matchesDevice(targetPda, SemSystemProperties.get("ro.build.PDA")) ||
                            !matchesDevice(targetRegion, deviceStatus.region)) {
                        android.support.v4.media.session.FlpLog.warn("ScpmManager_FLP", "Not matched with current device for GnssConfiguration");
                        return null;
                    }
                    android.support.v4.media.session.FlpLog.info("ScpmManager_FLP", "Allowed a new gnss configuration for current model");
                }
                else {
                    android.support.v4.media.session.FlpLog.warn("ScpmManager_FLP",
                            "Not matching with targetVendor[" + targetVendor + "], vendor=" + StateMapper.vendorName(vendor));
                    android.support.v4.media.session.FlpLog.warn("ScpmManager_FLP", "Not matched with current device for GnssConfiguration");
                    return null;
                }

                android.support.v4.media.session.FlpLog.info("ScpmManager_FLP",
                        "Add to list for configuration, key=" + key + " / configValue=\"" + value + "\"");
                // Only the first four fields go into the entry; the device-targeting fields serve
                // for filtering alone.
                return new ConfigEntry("CONFIG", key, trigger, value);

            case "NSFLP_FEATURE":
                android.support.v4.media.session.FlpLog.info("ScpmManager_FLP",
                        "Add to list for nsflp feature, key=" + key + " / value =" + value);
                return new ConfigEntry("NSFLP_FEATURE", key, trigger, value);

            default:
                android.support.v4.media.session.FlpLog.warn("ScpmManager_FLP",
                        "unexpected received category, category=" + source + "key=" + key + "value=" + value);
                return null;
        }
    }
}
