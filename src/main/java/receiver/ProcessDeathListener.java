/*
 * Removes a process's cached name, keyed by pid, when the process dies; foreground changes are
 * ignored.
 */
package receiver;

import android.app.ActivityManager;

import com.sec.location.nsflp2.manager.PackageInfoManager;

public final class ProcessDeathListener implements com.samsung.android.SemExtras.SemProcessListener {
    public final LocationManagerCallbacks manager;

    public ProcessDeathListener(LocationManagerCallbacks callbacks) {
        this.manager = callbacks;
    }

    public final void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
    }

    public final void onProcessDied(int pid, int uid) {
        PackageInfoManager manager_ = (PackageInfoManager) manager;
        // Boxing the pid selects remove(Object), so the pid is used as a key and not as an index.
        manager_.processNamesByPid.remove(Integer.valueOf(pid));
    }
}
