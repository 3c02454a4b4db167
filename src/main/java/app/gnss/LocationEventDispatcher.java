package app.gnss;

import com.sec.location.nsflp2.manager.ManagerBase;
import app.control.TimePredicate;

import java.util.List;
import java.util.function.Consumer;

/**
 * Forwards a timestamp to the accepted target; the action code picks which call is made.
 */
public final class LocationEventDispatcher implements Consumer {
    public final int action;
    public final long timestamp;

    public LocationEventDispatcher(int action, long timestamp) {
        this.action = action;
        this.timestamp = timestamp;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Only action 4 takes a List; every other code casts the target to ManagerBase, so a
        // mismatched target throws ClassCastException.
        switch (this.action) {
            case 0:
                ((ManagerBase) obj).checkExpiredData(this.timestamp);
                return;
            // Codes 1 and 3 both start logging and differ only in the flag passed.
            case 1:
                ((ManagerBase) obj).onLoggingStarted(this.timestamp, true);
                return;
            case 2:
                ((ManagerBase) obj).onLoggingFinished(this.timestamp, true);
                return;
            case 3:
                ((ManagerBase) obj).onLoggingStarted(this.timestamp, false);
                return;
            case 4:
                ((List) obj).removeIf(new TimePredicate(12, this.timestamp));
                return;
            case 5:
                ((ManagerBase) obj).terminate(this.timestamp);
                return;
            case 6:
                ((ManagerBase) obj).onAnyEventReceived(this.timestamp);
                return;
            // Any code outside 0 to 6, negatives included, lands here and calls initBootComplete.
            default:
                ((ManagerBase) obj).initBootComplete(this.timestamp);
                return;
        }
    }
}
