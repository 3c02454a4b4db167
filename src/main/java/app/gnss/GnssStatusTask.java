/*
 * Carries a GNSS enable flag to one of two targets on the thread that runs it. Kind 0 treats owner
 * as a GnssLocationManager and passes the flag to GnssEngineManager, while any other kind treats
 * owner as a FlpEventManager and passes it to its stop-controller setting. owner is typed Object
 * to allow both types, so the kind must match the owner's type or the cast throws.
 */
package app.gnss;

import app.brimevia.model.LogCategory;
import locationhelper.LocationHelper;

import android.os.SystemClock;

import com.sec.location.nsflp2.manager.FlpEventManager;
import com.sec.location.nsflp2.manager.ManagerBase;
import com.sec.location.nsflp2.manager.GnssEngineManager;
import com.sec.location.nsflp2.manager.ManagerRegistry;

public final class GnssStatusTask implements Runnable {
    public final Object owner;
    public final boolean enabled;
    public final int kind;

    public GnssStatusTask(Object _owner, boolean arg, int _kind) {
        this.kind = _kind;
        this.owner = _owner;
        this.enabled = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                GnssLocationManager _this = (GnssLocationManager) this.owner;
                LocationHelper.checkNonNullParameter(_this, "this$0");
                long currentMs = SystemClock.elapsedRealtime();
                GnssEngineManager gnssEngineManager = (GnssEngineManager) ManagerRegistry.provider.getManager(_this.dumpBuilder.context).getManager(LogCategory.GNSS_ENGINE);


                // The timestamp is taken when the task runs, not when the flag was posted, and the
                // last argument is always true on this path.
                gnssEngineManager.updateEngineEnabled(currentMs, this.enabled, true);

                return;
            }
            default: {
                ManagerBase _this = (FlpEventManager) this.owner;
                LocationHelper.checkNonNullParameter(_this, "this$0");
                long currentMs = SystemClock.elapsedRealtime();
                _this.onSetEnableGnssStopController(currentMs, this.enabled);

                return;
            }
        }
    }
}
