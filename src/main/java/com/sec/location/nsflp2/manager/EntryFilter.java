/*
 * A Predicate whose test depends on kind. Kind 0 matches map entries whose Integer value is null
 * or zero, and kinds 1 to 14 match any ManagerBase that is not of one manager type, with kind 9
 * excluding two types. Kind 15 matches non-null stack frames, and every other kind matches frames
 * whose text starts with the setLocationEnabledForUser method of LocationManagerService.
 */
package com.sec.location.nsflp2.manager;

import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public final class EntryFilter implements Predicate {
    public final int kind;

    public EntryFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                Map.Entry entry = (Map.Entry) obj;
                // Used with removeIf to drop uids whose package count has reached 0; a null value
                // counts as empty too.
                return entry.getValue() == null || ((Integer) entry.getValue()).intValue() == 0;
            case 1:
                // Kinds 1 to 14 return true for managers to keep, so filtering a manager
                // collection with one of them skips exactly the named type.
                return !(((ManagerBase) obj) instanceof PackageInfoManager);
            case 2:
                return !(((ManagerBase) obj) instanceof FlpEventManager);
            case 3:
                return !(((ManagerBase) obj) instanceof FrameworkManager);
            case 4:
                return !(((ManagerBase) obj) instanceof FrameworkManager);
            case 5:
                return !(((ManagerBase) obj) instanceof AssertManager);
            case 6:
                return !(((ManagerBase) obj) instanceof RequestManager);
            case 7:
                return !(((ManagerBase) obj) instanceof FlpEventManager);
            case 8:
                return !(((ManagerBase) obj) instanceof GnssEngineManager);
            case 9:
                ManagerBase managerBase = (ManagerBase) obj;
                // Kind 9 passes a manager only if it is of neither type.
                return !(managerBase instanceof FlpEventManager) && !(managerBase instanceof DataManager);
            case 10:
                return !(((ManagerBase) obj) instanceof FrameworkManager);
            case 11:
                return !(((ManagerBase) obj) instanceof FrameworkManager);
            case 12:
                return !(((ManagerBase) obj) instanceof FlpEventManager);
            case 13:
                return !(((ManagerBase) obj) instanceof GnssEngineManager);
            case 14:
                return !(((ManagerBase) obj) instanceof FlpEventManager);
            case 15:
                return Objects.nonNull((StackTraceElement) obj);
            // Any kind above 15 falls through to this frame-text check.
            default:
                return ((StackTraceElement) obj).toString().startsWith("com.android.server.location.LocationManagerService.setLocationEnabledForUser");
        }
    }
}
