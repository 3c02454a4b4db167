/*
 * Receives lid state changes, maps each to open or closed, and forwards it to the device manager
 * stamped with the elapsed-realtime time of handling.
 */
package lid;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.support.v4.media.session.FlpLog;

import com.sec.location.nsflp2.manager.DeviceManager;
import locationhelper.LocationHelper;

public final class LidStateListener implements com.samsung.android.SemExtras.SemOnLidStateChangedListener {
    public final DeviceStateListener callback;

    public LidStateListener(DeviceStateListener callback) {
        LocationHelper.checkNonNullParameter(callback, "mCallback");
        this.callback = callback;
    }

    @Override
    public final void onLidStateChanged(long whenNanos, int lidState) {
        // A lid state of 0 is reported as the folder being open
        boolean open = true;
        // Any state other than LID_OPEN counts as closed.
        if (lidState != com.samsung.android.SemExtras.LID_OPEN) {
            open = false;
        }
        FlpLog.info("LidStateListener_FLP", "onLidStateChanged, whenNanos=" + whenNanos + ", lidState=" + lidState);
        DeviceStateListener callback = this.callback;
        // The reported whenNanos is only logged; the manager gets elapsed realtime in milliseconds
        // taken here.
        long currentTime = SystemClock.elapsedRealtime();
        DeviceManager deviceManager = (DeviceManager) callback;
        // Lid changes are discarded entirely unless the device was found to be foldable.
        if (!LocationHelper.foldable) {
            return;
        }
        // The chipset info flag is set before onFolderStateChanged runs, so it already holds the
        // new state during that call.
        deviceManager.chipsetInfo.folderOpen = open;
        deviceManager.onFolderStateChanged(currentTime, open);
    }
}
