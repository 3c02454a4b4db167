/*
 * Tests whether the fixed band lies inside a BandRange, inclusive at both ends: band 5 accepts
 * 5..5 and 1..5 but not 6..9.
 */
package flp.state;

import androidx.annotation.NonNull;

import locationhelper.LazySupplier;

public final class BandRangeFilter extends LazySupplier<BandRange, Boolean> {
    public final int band;

    public BandRangeFilter(int band) {
        this.band = band;
    }

    public Boolean accepts(@NonNull BandRange value) {
        return value.low <= band && value.high >= band;
    }
}
