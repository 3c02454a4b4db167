/*
 * Carries one permission change into a fan-out over managers. The three values are fixed at
 * construction, and every accept call forwards them unchanged, so one instance serves every
 * manager of the fan-out.
 */
package com.sec.location.nsflp2.manager;

import java.util.function.Consumer;

/**
 * Hands one permission change to each manager of the fan-out in ManagerBase.onPermissionChanged.
 */
public final class PermissionChangeConsumer implements Consumer {
    public final long timestamp;
    public final int uid;
    public final int permission;

    public PermissionChangeConsumer(long timestamp, int uid, int permission) {
        this.timestamp = timestamp;
        this.uid = uid;
        this.permission = permission;
    }

    @Override
    public final void accept(Object obj) {
        ((ManagerBase) obj).onPermissionChanged(this.timestamp, this.uid, this.permission);
    }
}
