/*
 * Holds an immutable snapshot of an enabled flag, with its timestamp, package name and value,
 * copied from an EnablementBuilder. As a ReportableItem it counts as changed only when the enabled
 * flag flips, and its key is that flag formatted as 0 or 1.
 */
package location.flp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.brimevia.model.ReportableItem;
import app.brimevia.model.TimeFormat;

@SuppressWarnings("unused")
public final class Enablement implements ReportableItem {
    public final long timestamp;
    public final boolean enabled;
    public final String packageName;
    public final int value;

    public Enablement(EnablementBuilder builder){
        timestamp = builder.timestamp;
        enabled = builder.enabled;
        packageName = builder.packageName;
        value = builder.value;
    }

    @Override
    public boolean differsFrom(@Nullable ReportableItem reportableItem) {
        if (reportableItem == null)
            return true;

        // The cast assumes the compared item is also an Enablement, so any other type throws
        // ClassCastException. Package name and value are ignored, so two records with the same
        // flag never differ.
        Enablement se = (Enablement) reportableItem;
        return se.enabled != enabled;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public @NonNull String getKey() {
        // The key encodes only the flag, passed to TimeFormat.format as 0 or 1.
        return TimeFormat.format((long) (enabled ? 1 : 0));
    }

    @Override
    public @NonNull String describeDifference(@NonNull ReportableItem reportableItem) {
        return getKey();
    }

    @Override
    public @NonNull String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        app.log.CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", timestamp, sb, "] ");
        sb.append(enabled ? "ENABLED" : "DISABLED");
        // Package and value are printed only when enabled; a disabled record shows just DISABLED
        // after the time.
        if (enabled)
            sb.append(" by ").append(packageName).append('(').append(value).append(')');
        return sb.toString();
    }
}
