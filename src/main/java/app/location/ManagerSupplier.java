/*
 * Supplies one manager chosen by an integer kind. get() asks the shared provider for the manager
 * bound to the registry's appContext, fetches the entry for the LogCategory matching the kind, and
 * casts it to the expected manager type. ManagerRegistry creates one instance per kind and wraps
 * each in a lazy handle.
 */
package app.location;

import app.brimevia.model.LogCategory;

import com.sec.location.nsflp2.manager.ApiUsageManager;
import com.sec.location.nsflp2.manager.AssertManager;
import com.sec.location.nsflp2.manager.FrameworkManager;
import com.sec.location.nsflp2.manager.GnssEngineManager;
import com.sec.location.nsflp2.manager.PackageInfoManager;
import com.sec.location.nsflp2.manager.RequestManager;
import com.sec.location.nsflp2.manager.SettingManager;

import function.ValueSupplier;

import locationhelper.LazySupplier;

public final class ManagerSupplier extends LazySupplier implements ValueSupplier {
    /**
     * Selects the branch in get(): 0 API usage, 1 assert, 2 GNSS engine, 3 framework, 4 package, 5
     * request; any other value, including 6 or a negative number, yields the setting manager.
     */
    public final int kind;
    public final ManagerRegistry registry;

    public ManagerSupplier(ManagerRegistry registry, int kind) {
        this.kind = kind;
        this.registry = registry;
    }

    @Override
    public final Object get() {
        // Each call repeats the provider lookup, and a cast throws ClassCastException if the
        // provider returns a different type for that category.
        switch (this.kind) {
            case 0:
                return (ApiUsageManager) com.sec.location.nsflp2.manager.ManagerRegistry.provider.getManager(this.registry.appContext).getManager(LogCategory.API_USAGE);
            case 1:
                return (AssertManager) com.sec.location.nsflp2.manager.ManagerRegistry.provider.getManager(this.registry.appContext).getManager(LogCategory.ASSERT);
            case 2:
                return (GnssEngineManager) com.sec.location.nsflp2.manager.ManagerRegistry.provider.getManager(this.registry.appContext).getManager(LogCategory.GNSS_ENGINE);
            case 3:
                return (FrameworkManager) com.sec.location.nsflp2.manager.ManagerRegistry.provider.getManager(this.registry.appContext).getManager(LogCategory.LOC_FRAMEWORK);
            case 4:
                return (PackageInfoManager) com.sec.location.nsflp2.manager.ManagerRegistry.provider.getManager(this.registry.appContext).getManager(LogCategory.PACKAGE);
            case 5:
                return (RequestManager) com.sec.location.nsflp2.manager.ManagerRegistry.provider.getManager(this.registry.appContext).getManager(LogCategory.REQUEST);
            default:
                return (SettingManager) com.sec.location.nsflp2.manager.ManagerRegistry.provider.getManager(this.registry.appContext).getManager(LogCategory.SETTING);
        }
    }
}
