/*
 * Mutable psm and motion flags with a timestamp, reported as a ReportableItem whose key packs both
 * flags into a bit mask. Equality and hash code use only the two flags, so a copy made with the
 * timestamp constructor equals its source even when the times differ.
 */
package location.state;

import java.util.Objects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.brimevia.model.ReportableItem;
import app.brimevia.model.TimeFormat;

@SuppressWarnings("unused")
public final class PowerSaveState implements ReportableItem {
    public long timestamp;
    public boolean psm;
    public boolean motion;

    public PowerSaveState(){}
    public PowerSaveState(long timestamp, PowerSaveState state){
        this.timestamp = timestamp;
        this.psm = state.psm;
        this.motion = state.motion;
    }

    @Override public boolean differsFrom(@Nullable ReportableItem reportableItem) {
        if (reportableItem == null)
            return true;

        // An item of another type counts as not differing, so only a PowerSaveState can report a
        // change.
        if (reportableItem instanceof PowerSaveState) {
            PowerSaveState other = ((PowerSaveState) reportableItem);
            return other.psm != psm || other.motion != motion;
        } else
            return false;
    }

    @Override public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    @Override
    public String getKey() {
        // psm sets bit 0 and motion sets bit 1; for example, psm off with motion on gives 2.
        return TimeFormat.format((psm ? 1 : 0) | (motion ? 2 : 0));
    }

    @NonNull
    @Override
    public String describeDifference(@NonNull ReportableItem reportableItem) {
        return getKey();
    }

    @Override public boolean equals(Object o) {
        if (o == null)
            return false;

        if (o instanceof PowerSaveState) {
            PowerSaveState paobj = (PowerSaveState)o;
            return paobj.psm == psm && paobj.motion == motion;
        } else
            return false;
    }

    @Override public int hashCode() {
        // Hashes the same two flags that equals compares, so equal states always share a hash
        // code.
        return Objects.hash(psm, motion);
    }

    @NonNull
    public String toString(){
        StringBuilder sb = new StringBuilder().append('[');
        app.log.CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", timestamp, sb, "] {");
        sb.append("psm=").append(psm ? 1 : 0);
        sb.append(",motion=").append(motion ? 1 : 0);
        sb.append("}");
        return sb.toString();
    }
}
