// Stand-in for the vendor platform's com.samsung.android.feature.SemCscFeature (carrier/country
// customization values). It answers from a map that a run can fill with set(); unset tags give "".
package com.samsung.android.feature;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared instance serves every getInstance caller, so a value put with set is seen by all
 * later getString calls.
 */
public final class SemCscFeature {
    private static final SemCscFeature INSTANCE = new SemCscFeature();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    private SemCscFeature() {
    }

    public static SemCscFeature getInstance() {
        return INSTANCE;
    }

    /** Sets a customization value for the run. */
    public void set(String tag, String value) {
        values.put(tag, value);
    }

    public String getString(String tag) {
        return values.getOrDefault(tag, "");
    }
}
