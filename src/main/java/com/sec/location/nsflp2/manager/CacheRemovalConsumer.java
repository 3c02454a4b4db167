/*
 * A single Consumer that does one of two jobs, chosen by kind at construction. Kind 0 takes an
 * Integer uid, removes that uid from a PackageInfoManager's caches and then notifies it. Kind 1
 * takes a ManagerBase and forwards a location-request update with the stored timestamp, request
 * list and action. Fields a kind does not use are left null.
 */
package com.sec.location.nsflp2.manager;

import android.support.v4.media.session.FlpLog;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class CacheRemovalConsumer implements Consumer {
    public final int kind;
    public final PackageInfoManager manager;
    public final long timestamp;
    public final RequestAction action;
    public final String packageName;
    public final List requests;

    public CacheRemovalConsumer(PackageInfoManager manager, String packageName, long timestamp) {
        this.kind = 0;
        this.manager = manager;
        this.packageName = packageName;
        this.timestamp = timestamp;
        this.action = null;
        this.requests = null;
    }

    public CacheRemovalConsumer(long timestamp, List requests, RequestAction action) {
        this.kind = 1;
        this.timestamp = timestamp;
        this.requests = requests;
        this.action = action;
        this.manager = null;
        this.packageName = null;
    }

    @Override
    public final void accept(Object obj) {
        // Any kind other than 0 takes the request-update path, so kind must come only from the two
        // constructors.
        switch (this.kind) {
            case 0: {
                Integer uid = (Integer) obj;
                PackageInfoManager manager = this.manager;
                FlpLog.debug("clear all cache data related to uid [" + uid + "] on [" + this.packageName + "] removed");
                // The foreground flag and the uid-to-package mapping are removed outright, even
                // when other packages still share the uid.
                manager.foregroundByUid.remove(uid);
                manager.uidToPackage.remove(uid);
                ConcurrentHashMap packageCounts = manager.uidPackageCount;
                // The count drops by one for each removed package. A uid shared by 2 packages goes
                // to 1 and is kept, while 1 goes to 0 and is then purged by EntryFilter kind 0.
                Integer count = (Integer) packageCounts.get(uid);
                if (count != null) {
                    packageCounts.replace(uid, Integer.valueOf(count.intValue() - 1));
                    // drop uids that no longer have any package
                    packageCounts.entrySet().removeIf(new EntryFilter(0));
                }
                // This runs even when no count was cached for the uid.
                manager.onPackageRemoved(this.timestamp, uid.intValue());
                return;
            }
            default:
                ((ManagerBase) obj).onLocationRequestUpdated(this.timestamp, this.requests, this.action);
                return;
        }
    }
}
