/*
 * Serves as a stream mapping function whose target and extra carry per-kind context. For kind 0
 * they are a GnssDumpBuilder and a result map; otherwise they are a PackageInfoManager and the
 * PackageInfo whose packageName is looked up.
 */
package app.location.collect;

import app.location.GnssDumpBuilder;

import app.state.EventCategory;

import app.state.EventType;

import common.Pair;

import com.sec.location.nsflp2.manager.PackageInfoManager;

import android.content.pm.PackageInfo;

import java.util.Map;
import java.util.function.Function;

/**
 * Kind 0 formats a (category, state) Pair into a session key; any other kind looks up a permission level.
 */
public final class ResultMapper implements Function {
    public final int kind;
    public final Object target;
    public final Object extra;

    public ResultMapper(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                Pair listenerEntry = (Pair) obj;
                ((GnssDumpBuilder) this.target).getClass();
                return GnssDumpBuilder.formatState((EventCategory) listenerEntry.first, (EventType) listenerEntry.second, (Map) this.extra);
            default:
                String str = (String) obj;
                PackageInfoManager packageInfoManager = (PackageInfoManager) this.target;
                packageInfoManager.getClass();
                return packageInfoManager.getPermissionLevel(((PackageInfo) this.extra).packageName);
        }
    }
}
