/*
 * Process-wide store of device and feature state in public static fields, plus static helpers for
 * null checks, equality, type naming and turning numeric codes into labels. The fields are read
 * and written directly or through simple getters and setters, without synchronization. The three
 * null-check helpers throw NullPointerException after passing it through trimStackTrace, so the
 * reported trace starts at the caller instead of inside this class.
 */
package locationhelper;

import strings.TextMatcher;

import java.util.Arrays;

import common.Lazy;
import function.ValueSupplier;

public abstract class LocationHelper {

    public static String version = "UNKNOWN";
    public static int featureLevel = -1;
    public static boolean bootCompleted;
    public static boolean cellularEnabled;
    public static boolean sensorEnabled = true;
    public static boolean lduBinary;
    public static boolean monitoring;
    public static boolean foldable;
    public static boolean bluetoothEnabled = true;
    public static boolean debugMode;
    public static boolean lsiChipset;
    public static boolean debugLogging;
    public static boolean doubleTapEnabled;
    public static boolean gpsEnabled;
    public static boolean networkEnabled;
    public static int level = 1;
    public static String stateText = "UNKNOWN";
    public static boolean resetPending;
    public static boolean wakeLockHeld;
    /** Request monitoring (RequestMonitor in the dump); cleared by LocationRequestData. */
    public static boolean enabled = true;
    /** Qualcomm chipset (log mode 2). */
    public static boolean qcChipset;
    /** IZat service supported. */
    public static boolean izatSupported;
    /** Network availability text, set by FrameworkManager. */
    public static String networkState = "UNKNOWN";
    /** The issue tracker app is installed. */
    public static boolean issueTrackerInstalled;
    /** NFW proxy supported (first API level 29 or later). */
    public static boolean nfwProxySupported;
    /** The device has a sensor hub. */
    public static boolean hasSensorHub;
    /** Qualcomm big-data messages are supported. */
    public static boolean reported;
    public static boolean shouldLogByUtMode;

    /**
     * True when both are null; otherwise the result is a.equals(b), so when only one side is null
     * the answer is false.
     */
    public static boolean equalsNullable(Object a, Object b) {

        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Writes the simple class name, then '{' and the identity hash in hex. When the simple name is
     * empty, as for anonymous classes, it writes the part of the full name after its last dot
     * instead. For null it writes just null.
     */
    public static void appendTypeName(Object type, StringBuilder sb) {

        if (type == null) {
            sb.append("null");
            return;
        }

        String res = type.getClass().getSimpleName();
        if (res.length() <= 0) {
            String clsName = type.getClass().getName();
            res = clsName;
            int idx = clsName.lastIndexOf('.');
            if (idx > 0) {
                res = clsName.substring(idx + 1);
            }
        }

        sb.append(res);
        sb.append('{');
        sb.append(Integer.toHexString(System.identityHashCode(type)));
    }

    /**
     * Throws with the given message unchanged when the value is null; a non-null value returns at
     * once.
     */
    public static void requireNonNull(Object parameter, String message) {

        more:
        {
            if (parameter != null) {
                break more;
            }
            NullPointerException exception = new NullPointerException(message);
            trimStackTrace(exception);
            throw exception;
        }
    }

    /**
     * Same check as requireNonNull, but the message is the given text followed by " must not be
     * null".
     */
    public static void requireNonNullMessage(Object parameter, String message) {

        more:
        {
            if (parameter != null) {
                break more;
            }
            NullPointerException exception = new NullPointerException(message.concat(" must not be null"));
            trimStackTrace(exception);
            throw exception;
        }
    }

    /**
     * The message names the calling method and the given parameter name. The stack walk relies on
     * this class appearing in the current trace, which holds while this method runs.
     */
    public static void checkNonNullParameter(Object parameter, String name) {

        if (parameter == null) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String className = LocationHelper.class.getName();

            // Skip the frames before this class, then this class's own frames, to reach the caller.
            int index = 0;
            while (!stackTrace[index].getClassName().equals(className)) {
                index++;
            }
            while (stackTrace[index].getClassName().equals(className)) {
                index++;
            }

            StackTraceElement caller = stackTrace[index];
            NullPointerException thrower = new NullPointerException("Parameter specified as non-null is null: method "
                    + caller.getClassName() + "." + caller.getMethodName() + ", parameter " + name);

            LocationHelper.trimStackTrace(thrower);
            throw thrower;
        }
    }

    public static int getFeatureLevel
            () {
        return featureLevel;
    }

    public static void setFeatureLevel(int featureLevel) {
        LocationHelper.featureLevel = featureLevel;
    }

    public static String getVersion() {
        return version;
    }

    public static int getLevel
            () {
        return level;
    }

    /**
     * Only ever sets foldable to true; nothing here resets it, and GnssStats.toString reads it.
     */
    public static void setFoldable
            () {
        foldable = true;
    }

    public static void setNfwProxySupported(boolean supported) {
        nfwProxySupported = supported;
    }

    public static void setLduBinary() {
        lduBinary = true;
    }

    public static void setHasSensorHub(boolean present) {
        hasSensorHub = present;
    }

    public static void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    /**
     * Null gives false. Two names are matched through TextMatcher.contains, the rest by exact
     * equality or by the "android(" and "system(" prefixes.
     */
    public static boolean isSystemPackage(String pkg) {
        boolean result = false;

        more:
        {
            // The test is negated: a non-null name that matches any one of the rules skips the
            // break and sets result to true, for example "android(1000)" through the prefix rule.
            if (pkg == null || !(TextMatcher.contains(pkg, "com.sec.location.nsflp") || TextMatcher.contains(pkg, "com.google.android.gms") || equalsNullable(pkg, "android") || equalsNullable(pkg, "system") || equalsNullable(pkg, "com.baidu.map.location") || equalsNullable(pkg, "LocationManagerService") || pkg.startsWith("android(") || pkg.startsWith("system("))) {
                break more;
            }
            result = true;
        }

        return result;
    }

    public static Lazy createLazy(ValueSupplier initializer) {
        return new Lazy(initializer);
    }

    /**
     * Code 0 breaks out of the switch only and returns DENY, 1 and 2 return COARSE and FINE, and
     * any other code leaves the labeled block and returns UNKNOWN.
     */
    public static String describePermission(int permission) {
        more:
        {
            switch (permission) {
                case 0:
                    break;
                case 1:
                    return "COARSE";
                case 2:
                    return "FINE";
                default:
                    break more;
            }

            return "DENY";
        }

        return "UNKNOWN";
    }

    /**
     * The checks run from the top down, so their order matters: 20 is tested before the cached
     * range, 13 after 14 and above, and -1 only after everything from 4 up. For example 11 gives
     * svc, and 0 or 3 give fg.
     */
    public static String describeImportance(int importance) {
        if (importance == 20) {
            return "gone";
        }
        if (importance >= 14) {
            return "cached";
        }
        if (importance == 13) {
            return "cant_save_state";
        }
        if (importance >= 12) {
            return "top_sleeping";
        }
        if (importance >= 10) {
            return "svc";
        }
        if (importance >= 8) {
            return "perceptible";
        }
        if (importance >= 6) {
            return "visible";
        }
        if (importance >= 4) {
            return "fg_svc";
        }
        if (importance == -1) {
            return "unknown";
        }
        return "fg";
    }

    // Drops every frame up to and including the last one belonging to this class.
    public static void trimStackTrace(NullPointerException exception) {

        // When no frame belongs to this class, n stays -1 and the whole trace is kept; if frames 0
        // to 2 are this class's, the copy starts at index 3.
        String className = LocationHelper.class.getName();
        StackTraceElement[] stack = exception.getStackTrace();

        int n = -1;

        for (int i = 0; i < stack.length; i++) {
            if (className.equals(stack[i].getClassName())) {
                n = i;
            }
        }

        exception.setStackTrace(Arrays.copyOfRange(stack, n + 1, stack.length));
    }

}
