/*
 * A Consumer that edits a shared CopyOnWriteArraySet: kind 0 removes the given location request,
 * and any other kind adds the given string. Because that set type copies on each write, these
 * updates do not disturb iterators that are already open over it.
 */
package app.control;

import com.android.server.location.nsflp.ILocationRequestInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

public final class SetUpdater implements Consumer {
    public final int kind;
    public final Set set;

    public SetUpdater(CopyOnWriteArraySet set, int kind) {
        this.kind = kind;
        this.set = set;
    }

    @Override
    public final void accept(Object item) {
        switch (this.kind) {
            case 0:
                set.remove((ILocationRequestInfo) item);
                break;
            default:
                set.add((String) item);
                break;
        }
    }
}
