/*
 * Adds what the trigger-based managers share: the persisted wall-clock time of the last successful
 * XTRA, a static code-to-name error table, and closing of a session left open. Subclasses load
 * their error table in their constructors and call closePreviousSession before each new trigger.
 */
package xtra;

import android.support.v4.media.session.FlpLog;


import app.brimevia.model.LogPrefs;
import session2.TriggerSession;

import android.content.Context;

import java.util.HashMap;

public abstract class TimedXtraManager extends XtraManager {
	private static final String XTRA_TAG = "XtraManager_FLP";
	static final String LAST_XTRA_TIME_KEY = "xtra_time";
	/**
	 * Static, so every subclass's loadErrorTable writes into the same map, and later entries
	 * overwrite earlier ones with the same code.
	 */
	public static final HashMap<String, String> errorNames = new HashMap<>();
	public final LogPrefs prefs;
	public long lastXtraTime = 0;

	public TimedXtraManager(final Context context) {
		this.prefs = LogPrefs.getInstance(context);

		final String lastXtraTimeStr = prefs.readValue(LAST_XTRA_TIME_KEY);
		// The "notFound" value means no time was stored; an unparsable value leaves lastXtraTime
		// at 0.
		if (!"notFound".equals(lastXtraTimeStr)) {
			try {
				lastXtraTime = Long.parseLong(lastXtraTimeStr);
			} catch (final NumberFormatException e) {
				FlpLog.warn(XTRA_TAG, "Failed to get the xtra injection time");
			}
		}
	}

	public static void loadErrorTable(final Context context, final int resId) {
		final String[] errorList = context.getResources().getStringArray(resId);
		for (final String error: errorList) {
			if (error == null || error.isEmpty())
				continue;

			// Each non-empty entry must have the form code;name, for example "3;TIMEOUT" maps "3"
			// to "TIMEOUT".
			final String[] errorElements = error.split(";");
			errorNames.put(errorElements[0], errorElements[1]);
		}
	}

	public final void closePreviousSession(final long timeNs) {
		// Ends an unfinished last session at the new trigger's time so that it shows as COMPLETE.
		if (!sessions.isEmpty() && ((TriggerSession) sessions.getLast()).endTime == 0) {
			FlpLog.warn(XTRA_TAG, "Previous session was still opened");
			((TriggerSession) sessions.getLast()).markEnded(timeNs);
		}
	}
}
