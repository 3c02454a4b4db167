/*
 * Immutable pair of a permission code and a setting flag, stamped with elapsed realtime at
 * creation, with value equality that ignores that time.
 */
package location.state;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.Objects;

@SuppressWarnings("unused")
public final class PermissionState {
    public final long created = SystemClock.elapsedRealtime();
    public final int perm;
    public final boolean settingEnabled;
    public final boolean granted;

    public PermissionState(int perm, boolean setting){
        this.perm = perm;
        settingEnabled = setting;
        // Granted only when perm is 2 and the setting is on; for example, perm 2 with the setting
        // off gives false.
        granted = (perm == 2 && setting);
    }

    /**
     * The created field is left out, so two states built at different times from the same inputs
     * are equal.
     */
    @Override public boolean equals(Object o) {
        if (o instanceof PermissionState) {
            final PermissionState other = (PermissionState) o;
            return (this.perm == other.perm && this.settingEnabled == other.settingEnabled && this.granted == other.granted);
        }
        return false;
    }

    @Override public int hashCode() {
        return Objects.hash(perm, settingEnabled, granted);
    }

    @NonNull @Override public String toString(){
        StringBuilder sb = new StringBuilder().append('[');
        app.log.CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", created, sb, "] ");
        sb.append(granted ? "ENABLED " : "DISABLED ");
        // The perm code is printed through LocationHelper.describePermission, while the ENABLED or
        // DISABLED header comes from granted.
        sb.append("{perm=").append(locationhelper.LocationHelper.describePermission(perm));
        sb.append(",sett=").append(settingEnabled ? 1 : 0).append("}");
        return sb.toString();
    }
}
