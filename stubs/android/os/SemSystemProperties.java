// Stand-in for the vendor platform's android.os.SemSystemProperties (system property reads). It
// answers from a map that a run can fill with set(); unset keys give the caller's default.
package android.os;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SemSystemProperties {
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    private SemSystemProperties() {
    }

    /** Sets a property for the run; a null value removes it. */
    public static void set(String key, String value) {
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value);
        }
    }

    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String def) {
        String value = VALUES.get(key);
        return value == null || value.isEmpty() ? def : value;
    }

    public static int getInt(String key, int def) {
        try {
            return Integer.parseInt(get(key, null));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
