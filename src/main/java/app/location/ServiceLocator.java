package app.location;

import com.google.android.gms.location.internal.GmsLocationManagerService;
import com.sec.location.nsflp2.manager.FrameworkManager;
import com.sec.location.nsflp2.manager.FusedRequestManager;
import com.sec.location.nsflp2.manager.ManagerRegistry;
import com.sec.location.nsflp2.manager.RequestManager;
import com.sec.location.nsflp2.manager.SettingManager;

import android.os.Handler;

import app.filter.LocationEvaluator;
import app.brimevia.model.LogCategory;

import function.ValueSupplier;

import locationhelper.LazySupplier;

/**
 * Supplies one manager per kind. Kinds 0 to 4 read the context of a SettingEventHandler, so for
 * them the handler must be one. The default kind instead requires the handler to be a
 * FrameworkManager.
 */
public final class ServiceLocator extends LazySupplier implements ValueSupplier {
    public final int kind;
    public final Handler handler;

    public ServiceLocator(Handler handler, int kind) {
        super();
        this.kind = kind;
        this.handler = handler;
    }

    // Resolves the manager selected by kind; the default kind wraps the handler itself
    @Override
    public final Object get() {
        // Each call asks the registry again. SettingEventHandler wraps these suppliers with
        // createLazy so the lookup runs once per field.
        switch (this.kind) {
            case 0:
                return (GmsLocationManagerService) ManagerRegistry.provider
                        .getManager(((SettingEventHandler) this.handler).context).getManager(LogCategory.GMS);
            case 1:
                return (FusedRequestManager) ManagerRegistry.provider
                        .getManager(((SettingEventHandler) this.handler).context).getManager(LogCategory.SESSION);
            case 2:
                return (FrameworkManager) ManagerRegistry.provider
                        .getManager(((SettingEventHandler) this.handler).context).getManager(LogCategory.LOC_FRAMEWORK);
            case 3:
                return (RequestManager) ManagerRegistry.provider
                        .getManager(((SettingEventHandler) this.handler).context).getManager(LogCategory.REQUEST);
            case 4:
                return (SettingManager) ManagerRegistry.provider
                        .getManager(((SettingEventHandler) this.handler).context).getManager(LogCategory.SETTING);
            default:
                return new LocationEvaluator((FrameworkManager) this.handler);
        }
    }
}
