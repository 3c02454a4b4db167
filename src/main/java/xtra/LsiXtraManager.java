/*
 * Handles LSI XTRA reports in which a single event carries the whole outcome. The event's second
 * element names an XtraResult, and the next three give the error code, data type and file name.
 * Each accepted event yields a session that is recorded and ended at once, and success also
 * persists the wall-clock time of the injection.
 */
package xtra;

import android.support.v4.media.session.FlpLog;


import app.state.EventType;
import session2.TriggerSession;

import android.content.Context;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.HashMap;

public final class LsiXtraManager extends TimedXtraManager {
	private static final String TAG = "LsiXtraManager_FLP";
	public final HashMap<String, XtraResult> statusByName = new HashMap<>();

	public LsiXtraManager(final Context context) {
		super(context);

		Arrays.stream(XtraResult.values()).forEach(xrs -> statusByName.put(xrs.toString(), xrs));
	}

	@Override
	public final EventType handleXtraEvent(final long timeNs, final String... event) {
		// Fewer than five elements means the data type or file name is missing, so the event is
		// dropped.
		if (event.length <= 4)
			return null;

		final String rawName = event[1];
		FlpLog.info(TAG, rawName + " , " + Arrays.toString(event));

		if (rawName == null)
			return null;

		// Upper-casing makes the name match case-insensitive, for example "success" resolves to
		// SUCCESS.
		final XtraResult status = statusByName.get(rawName.toUpperCase());
		if (status == null) {
			FlpLog.warn(TAG, "Invalid xtraData[" + rawName + "]");
			return null;
		}

		final TriggerSession session = new TriggerSession(timeNs);
		final String errorCode = event[2];
		final String dataType = event[3];
		final String dataFileName = event[4];

		if (XtraResult.SUCCESS == status) {
			// Moves timeNs from the elapsedRealtime base to the wall-clock base: with
			// currentTimeMillis 1000000, elapsedRealtime 5000 and timeNs 4000, lastXtraTime is
			// 999000.
			lastXtraTime = System.currentTimeMillis() - SystemClock.elapsedRealtime() + timeNs;
			prefs.writeValue(LAST_XTRA_TIME_KEY, String.valueOf(lastXtraTime));

			session.injectTime = timeNs;
			session.successTime = timeNs;
		} else if (XtraResult.FAIL == status) {
			session.errorCode = errorCode;
			session.failTime = timeNs;
		}
		session.dataType = dataType;
		session.fileName = dataFileName;
		sessions.add(session);
		session.recordEvent(status);
		session.markEnded(timeNs);

		return status;
	}
}
