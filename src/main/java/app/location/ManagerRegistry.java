/*
 * Holds one lazy handle per manager kind for an application Context, each wrapping a
 * ManagerSupplier whose kind number picks the manager that get() returns. The kind numbers chosen
 * here must match the switch in ManagerSupplier.get: 5 request, 4 package, 2 GNSS, 3 framework, 1
 * assert, 6 setting, 0 API usage.
 */
package app.location;

import android.content.Context;

import com.sec.location.nsflp2.manager.GnssEngineManager;
import com.sec.location.nsflp2.manager.RequestManager;
import com.sec.location.nsflp2.manager.SettingManager;

import common.Lazy;

import locationhelper.LocationHelper;

public final class ManagerRegistry {
    public final Context appContext;
    public final Lazy requestLazy;
    public final Lazy packageLazy;
    public final Lazy gnssLazy;
    public final Lazy frameworkLazy;
    public final Lazy assertLazy;
    public final Lazy settingLazy;
    public final Lazy apiUsageLazy;

    public ManagerRegistry(Context mAppContext) {
        // Checks the context up front, since every supplier later reads appContext to reach the
        // provider.
        LocationHelper.checkNonNullParameter(mAppContext, "mAppContext");
        this.appContext = mAppContext;
        this.requestLazy = LocationHelper.createLazy(new ManagerSupplier(this, 5));
        this.packageLazy = LocationHelper.createLazy(new ManagerSupplier(this, 4));
        this.gnssLazy = LocationHelper.createLazy(new ManagerSupplier(this, 2));
        this.frameworkLazy = LocationHelper.createLazy(new ManagerSupplier(this, 3));
        this.assertLazy = LocationHelper.createLazy(new ManagerSupplier(this, 1));
        // Kind 6 has no case of its own in ManagerSupplier.get; it reaches the default branch,
        // which returns the SettingManager.
        this.settingLazy = LocationHelper.createLazy(new ManagerSupplier(this, 6));
        this.apiUsageLazy = LocationHelper.createLazy(new ManagerSupplier(this, 0));
    }

    /**
     * The cast relies on gnssLazy wrapping kind 2, which yields a GnssEngineManager; the other
     * handles without getters are read through their public fields.
     */
    public final GnssEngineManager getGnssEngine() {
        return (GnssEngineManager) this.gnssLazy.get();
    }

    public final RequestManager getRequestManager() {
        return (RequestManager) this.requestLazy.get();
    }

    public final SettingManager getSettingManager() {
        return (SettingManager) this.settingLazy.get();
    }
}
