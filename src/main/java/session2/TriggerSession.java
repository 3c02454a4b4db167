/*
 * Tracks one XTRA attempt as a series of recorded event states plus start, end, success and
 * failure times. Managers create it, call recordEvent as states arrive, and close it with
 * markEnded. Its end time drives both expiry and the ACTIVE/COMPLETE label in toString.
 */
package session2;

import static app.log.CodeNames.appendTime;

import app.collections.BoundedSkipListMap;
import app.state.EventType;

import android.os.SystemClock;

public final class TriggerSession extends XtraSession implements Expirable {
	/* Recorded states keyed by elapsed realtime */
	public final BoundedSkipListMap<Long, EventType> events = new BoundedSkipListMap<>();
	public String dataType;
	public String fileName;
	public long endTime;
	public long successTime = 0;

	public TriggerSession(final long timeNs) {
		super(timeNs);
	}

	@Override
	public final Boolean isExpired(final long currentTime) {
		// An open session (endTime 0) never expires, however old it is.
		return endTime != 0 && currentTime - endTime > 86400000L;
	}

	public final EventType lastEvent() {
		// Returns the state with the greatest elapsed-realtime key, or null before any event is
		// recorded.
		return events.isEmpty() ? null : events.lastEntry().getValue();
	}

	public final boolean isInjected() {
		return successTime > 0;
	}

	public final void markEnded(final long timeNs) {
		// Only the first end time is kept, so a later SUCCESS or FAIL after a session has closed
		// leaves endTime unchanged.
		if (endTime == 0)
			endTime = timeNs;
	}

	public final void recordEvent(final EventType status) {
		events.putBounded(SystemClock.elapsedRealtime(), status);
	}

	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder();
		// For example, an ended failed session with errorCode E1 and dataType gps gives "COMPLETE
		// {st=…,et=…,rs=0,fr=E1,dt=gps}".
		sb.append(endTime == 0 ? "ACTIVE " : "COMPLETE ");
		sb.append("{st=");
		appendTime("MM-dd.HH:mm:ss.SSS", startTime, sb, ",et=");
		appendTime("MM-dd.HH:mm:ss.SSS", endTime, sb, ",rs=");
		sb.append(isInjected() ? 1 : 0);
		if (!isInjected())
			sb.append(",fr=").append(errorCode);
		if (dataType != null && !dataType.isEmpty())
			sb.append(",dt=").append(dataType);
		if (fileName != null && !fileName.isEmpty())
			sb.append(",fn=").append(fileName);
		sb.append("}");

		return sb.toString();
	}
}
