/*
 * Base for XTRA handlers, which parse string events into sessions held in a bounded deque.
 */
package xtra;

import app.state.EventType;
import app.collections.BoundedDeque;
import session2.XtraSession;

public abstract class XtraManager {
	public final BoundedDeque<XtraSession> sessions = new BoundedDeque<>(86400);

	public abstract EventType handleXtraEvent(long timeNs, String... event);
}
