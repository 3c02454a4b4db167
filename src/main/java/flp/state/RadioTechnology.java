/*
 * Radio technologies, each with its own mutable list of band ranges.
 */
package flp.state;

import java.util.ArrayList;
import java.util.Optional;

public enum RadioTechnology {
    NR,
    LTE,
    TDS_CDMA,
    WCDMA,
    GSM,
    CDMA,
    NOT_REGISTERED,
    UNKNOWN;

    public ArrayList<BandRange> ranges = new ArrayList<>();

    RadioTechnology() {
    }

    /**
     * With ranges 1..10→5, band 7 gives 5 and band 11 gives 0; if ranges overlap, findAny may
     * return any of the matching ones.
     */
    public int getValueFor(int band) {
        Optional<BandRange> bandRange = ranges.stream().filter(new FilterPredicate<>(0, new BandRangeFilter(band))).findAny();
        if (bandRange.isPresent()) {
            return bandRange.get().value;
        }
        return 0;
    }
}
