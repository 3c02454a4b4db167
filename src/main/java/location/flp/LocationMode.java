/*
 * Immutable snapshot of location-mode, GPS and NLP flags, plus the package, value and source
 * behind them, copied from a LocationModeBuilder. As a ReportableItem it differs from another only
 * when one of the three flags changes, and its key packs those flags into a bit mask.
 */
package location.flp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.CodeNames;
import app.brimevia.model.ReportableItem;
import app.brimevia.model.TimeFormat;

@SuppressWarnings("unused")
public final class LocationMode implements ReportableItem {
    public final long timestamp;
    public final boolean locationMode;
    public final boolean gps;
    public final boolean nlp;

    public final String packageName;
    public final String value;
    public final int source;

    public LocationMode(LocationModeBuilder builder){
        timestamp = builder.timestamp;
        locationMode = builder.locationMode;
        gps = builder.gps;
        nlp = builder.nlp;
        packageName = builder.packageName;
        value = builder.value;
        source = builder.source;
    }

    @Override
    public boolean differsFrom(@Nullable ReportableItem reportableItem) {
        if (reportableItem == null)
            return true;

        // Assumes the other item is a LocationMode, so any other type throws ClassCastException.
        // Package, value and source do not count toward a difference.
        LocationMode mode = (LocationMode) reportableItem;
        return mode.gps != gps || mode.nlp != nlp || mode.locationMode != locationMode;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public @NonNull String getKey() {
        // Bit 0 is locationMode, bit 1 is gps and bit 2 is nlp. For example, gps and nlp on with
        // locationMode off gives 2 | 4 = 6.
        return TimeFormat.format((locationMode ? 1 : 0) | (gps ? 2 : 0) | (nlp ? 4 : 0));
    }

    @Override
    public @NonNull String describeDifference(@NonNull ReportableItem reportableItem) {
        return getKey();
    }

    @Override
    public @NonNull String toString(){
        StringBuilder out = new StringBuilder();
        out.append('[');
        app.log.CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", timestamp, out, "] ");
        out.append("locationMode=").append(locationMode).append(", gps=").append(gps).append(", nlp=").append(nlp);
        out.append(" (pkg=").append(packageName).append(", value=").append(value).append(", source=");
        // The source is shown through CodeNames.triggerName rather than as a raw number.
        out.append(CodeNames.triggerName(source)).append(")");
        return out.toString();
    }
}
