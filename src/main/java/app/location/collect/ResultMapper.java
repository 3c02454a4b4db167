package app.location.collect;

import app.location.GnssDumpBuilder;

import app.state.EventCategory;

import app.state.EventType;

import data.ListenerEntry;

import com.sec.location.nsflp2.manager.PackageInfoManager;

import android.content.pm.PackageInfo;

import java.util.Map;
import java.util.function.Function;

/**
 * Kind 0 formats a ListenerEntry into a session key; any other kind looks up a permission level.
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
                ListenerEntry listenerEntry = (ListenerEntry) obj;
                ((GnssDumpBuilder) this.target).getClass();
                return GnssDumpBuilder.formatSessionKey((EventCategory) listenerEntry.category, (EventType) listenerEntry.type, (Map) this.extra);
            default:
                String str = (String) obj;
                // Target must be the PackageInfoManager, and extra the PackageInfo whose
                // packageName is looked up.
                PackageInfoManager packageInfoManager = (PackageInfoManager) this.target;
                packageInfoManager.getClass();
                return packageInfoManager.getPermissionLevel(((PackageInfo) this.extra).packageName);
        }
    }
}
