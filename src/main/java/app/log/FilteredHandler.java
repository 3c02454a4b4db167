/*
 * Android Handler base that filters SessionEvent values: accepts copies the subclass's
 * requiredTypes into allowedTypes on first use and then answers by set membership, and an empty
 * list leaves the set empty so it is refilled on every call.
 */
package app.log;

import app.brimevia.model.SessionEvent;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;

public abstract class FilteredHandler extends Handler {
    public final HashSet allowedTypes = new HashSet<>();

    public FilteredHandler(Looper looper) {
        super(looper);
    }

    public abstract List requiredTypes();

    public final boolean accepts(SessionEvent type) {
        // The accepted types are filled in on first use
        if (this.allowedTypes.isEmpty()) {
            this.allowedTypes.addAll(requiredTypes());
        }
        return this.allowedTypes.contains(type);
    }
}
