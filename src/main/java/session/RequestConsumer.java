/*
 * A Consumer with two modes fixed by its constructor. Kind 0 sends one time and state to each
 * StateTracker it receives through onStateEntered. Kind 1 removes each request it receives from
 * the RequestManager at the stored time.
 */
package session;

import app.state.EventCategory;
import app.state.EventType;
import app.state.StateTracker;

import com.android.server.location.nsflp.ILocationRequestInfo;
import com.sec.location.nsflp2.manager.RequestManager;

import java.util.function.Consumer;

public final class RequestConsumer
        implements Consumer {

    public final int kind;
    public final long time;
    public final Object payload;

    /**
     * Keeps only time and newState, which every tracker passed to accept receives unchanged.
     */
    public RequestConsumer(
            long time,
            EventCategory category,
            EventType type,
            EventType newState
    ) {
        this.kind = 0;
        this.time = time;
        this.payload = newState;
    }

    public RequestConsumer(
            RequestManager manager,
            long time
    ) {
        this.kind = 1;
        this.payload = manager;
        this.time = time;
    }

    @Override
    public final void accept(Object item) {

        switch (this.kind) {

            case 0: {
                StateTracker tracker =
                        (StateTracker) item;

                long time = this.time;
                EventType state =
                        (EventType) this.payload;

                tracker.onStateEntered(time, state);
                break;
            }

            default: {
                RequestManager manager =
                        (RequestManager) this.payload;

                long time = this.time;

                ILocationRequestInfo request =
                        (ILocationRequestInfo) item;

                // The removal holds manager.requests.lock, so it does not interleave with other
                // code synchronized on that lock.
                synchronized (manager.requests.lock) {

                    manager.removeLocationRequest(
                            time,
                            request.getPackageName(),
                            request.getListenerId(),
                            2,
                            999,
                            false
                    );
                }
            }
        }
    }
}
