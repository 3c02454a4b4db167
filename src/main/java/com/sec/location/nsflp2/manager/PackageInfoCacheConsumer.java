/*
 * Consumer of PackageInfo objects whose action depends on operation. With 0 it passes each package
 * to the manager's cachePackageInfo. With any other value it fills the manager's
 * packagePermissions map, keyed by package name.
 */
package com.sec.location.nsflp2.manager;

import android.content.pm.PackageInfo;

import app.location.collect.ResultMapper;

import java.util.function.Consumer;

public final class PackageInfoCacheConsumer implements Consumer {
    public final int operation;

    public final PackageInfoManager owner;

    public PackageInfoCacheConsumer(PackageInfoManager packageInfoManager, int i) {
        this.operation = i;
        this.owner = packageInfoManager;
    }

    @Override
    public final void accept(Object obj) {
        PackageInfo packageInfo = (PackageInfo) obj;
        switch (this.operation) {
            case 0:
                this.owner.cachePackageInfo(packageInfo);
                break;
            default:
                PackageInfoManager packageInfoManager = this.owner;
                // computeIfAbsent only builds an entry when the package name has none yet, so a
                // repeated package keeps its first entry.
                packageInfoManager.packagePermissions.computeIfAbsent(packageInfo.packageName, new ResultMapper(1, packageInfoManager, packageInfo));
                break;
        }
    }
}
