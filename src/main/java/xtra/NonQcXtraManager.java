/*
 * Tracks XTRA attempts reported as a TRIGGER followed by a SUCCESS or FAIL. TRIGGER closes any
 * still-open last session and starts a new one. SUCCESS and FAIL update the last session only when
 * they differ from its last recorded state, so repeats return null. Success persists the
 * wall-clock injection time through the shared prefs.
 */
package xtra;

import android.support.v4.media.session.FlpLog;


import app.state.EventType;
import session2.TriggerSession;

import android.content.Context;

import com.sec.location.nsflp2.R;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.HashMap;

public final class NonQcXtraManager extends TimedXtraManager {
	private static final String TAG = "NonQcXtraManager_FLP";
	/**
	 * Fixed code-to-state table for codes 1 to 3; handleXtraEvent looks states up by name instead.
	 */
	public static final EventTypeMap EVENT_TYPES = new EventTypeMap();
	static {
		EVENT_TYPES.put(1, XtraTriggerResult.TRIGGER);
		EVENT_TYPES.put(2, XtraTriggerResult.SUCCESS);
		EVENT_TYPES.put(3, XtraTriggerResult.FAIL);
	}
	public final HashMap<String, XtraTriggerResult> statusByName = new HashMap<>();

	public NonQcXtraManager(final Context context) {
		super(context);

		loadErrorTable(context, R.array.xtra_error_codes);

		Arrays.stream(XtraTriggerResult.values()).forEach(xtrs -> statusByName.put(xtrs.toString(), xtrs));
	}

	@Override
	public final EventType handleXtraEvent(final long timeNs, final String... event) {
		// At least two elements are needed because a FAIL reads its error code from the second.
		if (event.length <= 1)
			return null;

		final String rawName = event[0];

		if (rawName == null)
			return null;

		// The name lookup is case-sensitive, unlike LsiXtraManager's.
		final XtraTriggerResult status = statusByName.get(rawName);
		if (status == null) {
			FlpLog.warn(TAG, "Invalid xtraData[" + rawName + "]");
			return null;
		}

		if (status == XtraTriggerResult.TRIGGER) {
			closePreviousSession(timeNs);

			final TriggerSession triggerSession = new TriggerSession(timeNs);
			sessions.add(triggerSession);
			triggerSession.recordEvent(status);

			return status;
		} else {
			// The cast assumes that every session this manager stores is a TriggerSession.
			final TriggerSession triggerSession = sessions.isEmpty() ? null : (TriggerSession) sessions.getLast();
			if (triggerSession == null) {
				FlpLog.warn(TAG, "No XTRA session was started");
				return null;
			}

			final XtraTriggerResult prevState = (XtraTriggerResult) triggerSession.lastEvent();
			// For TRIGGER, SUCCESS, SUCCESS the third event returns null; after SUCCESS, a FAIL
			// still sets errorCode and failTime, but markEnded keeps the earlier end.
			if (prevState != status) {
				switch (status) {
					case FAIL:
						triggerSession.errorCode = event[1];
						triggerSession.failTime = timeNs;
						triggerSession.markEnded(timeNs);
						break;
					case SUCCESS:
						lastXtraTime = System.currentTimeMillis() - SystemClock.elapsedRealtime() + timeNs;
						prefs.writeValue(LAST_XTRA_TIME_KEY, String.valueOf(lastXtraTime));

						triggerSession.injectTime = timeNs;
						triggerSession.successTime = timeNs;
						triggerSession.markEnded(timeNs);
						break;
				}
				triggerSession.recordEvent(status);

				return status;
			} else
				return null;
		}
	}
}
