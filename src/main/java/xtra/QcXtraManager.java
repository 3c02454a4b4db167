/*
 * Follows the Qualcomm XTRA stages on the latest TriggerSession. TRIGGER opens a session with the
 * provisional error TRIGGER_ONLY, and DOWNLOAD replaces it with DOWNLOAD_ONLY, so a session that
 * stops early reads as failed at that stage. Later stages are accepted only when their ordinal
 * exceeds the last recorded one. A SUCCESS or FAIL with no session, or after a finished one, is
 * logged separately in appInjectSessions. INTEGRITY only stores its time.
 */
package xtra;

import android.support.v4.media.session.FlpLog;


import app.collections.BoundedDeque;
import app.state.EventType;
import session2.AppInjectSession;
import session2.TriggerSession;
import session2.XtraSession;

import android.content.Context;

import com.sec.location.nsflp2.R;

import java.util.Arrays;
import java.util.HashMap;

public final class QcXtraManager extends TimedXtraManager {
	private static final String TAG = "QcXtraManager_FLP";
	public final HashMap<String, XtraStage> stateByName = new HashMap<>();
	public final BoundedDeque<XtraSession> appInjectSessions = new BoundedDeque<>(86400);
	public long integrityTime;

	public QcXtraManager(final Context context) {
		super(context);

		loadErrorTable(context, R.array.qc_xtra_errors);

		Arrays.stream(XtraStage.values()).forEach(xs -> stateByName.put(xs.toString(), xs));
	}

	/**
	 * Parsing and re-printing normalises the code, so "007" looks up "7"; non-numeric input such
	 * as "abc" yields "Qc_Xtra_Undefined(abc)".
	 */
	public static String describeError(final String errorCode) {
		final String errorCodeDesc = "Qc_Xtra_Undefined(" + errorCode + ")";

		try {
			return errorNames.getOrDefault(String.valueOf(Integer.parseInt(errorCode)), errorCodeDesc);
		} catch (final NumberFormatException e) {
			return errorCodeDesc;
		}
	}

	@Override
	public final EventType handleXtraEvent(final long timeNs, final String... event) {
		if (event.length <= 1)
			return null;

		final String rawName = event[0];
		final XtraStage status = stateByName.get(rawName);

		if (status == null) {
			FlpLog.warn(TAG, "Invalid xtraData[" + rawName + "]");
			return null;
		}

		if (status == XtraStage.INTEGRITY) {
			integrityTime = timeNs;
			FlpLog.info(TAG, "XTRA integrity is injected");
			// INTEGRITY never touches sessions and always returns null.
			return null;
		}

		if (status == XtraStage.TRIGGER) {
			closePreviousSession(timeNs);

			final TriggerSession session = new TriggerSession(timeNs);
			sessions.add(session);
			FlpLog.info(TAG, "Start to trigger XTRA state");

			session.errorCode = "TRIGGER_ONLY";
			session.failTime = timeNs;
			session.recordEvent(status);

			return status;
		}

		final String errorCode = event[1];

		final TriggerSession session = sessions.isEmpty() ? null : (TriggerSession) sessions.getLast();
		XtraStage prevState = null;
		if (session != null)
			prevState = (XtraStage) session.lastEvent();

		// A terminal result with no open attempt is treated as an injection from elsewhere; this
		// path falls through to return null.
		if ((status == XtraStage.SUCCESS || status == XtraStage.FAIL)
				&& (session == null || prevState == XtraStage.SUCCESS || prevState == XtraStage.FAIL)) {
			final XtraSession session2 = new AppInjectSession(timeNs);
			appInjectSessions.add(session2);

			FlpLog.info(TAG, "AP XTRA [" + rawName + "] injected");

			switch (status) {
			case SUCCESS:
				session2.injectTime = timeNs;
				session2.errorCode = "NO_XTRA_ERROR";
				session2.failTime = timeNs;
				break;
			case FAIL:
				session2.errorCode = describeError(errorCode);
				session2.failTime = timeNs;
				break;
			default:
			}
		} else if (session != null && (status == XtraStage.TRIGGER || (prevState != null && prevState.ordinal() < status.ordinal()))) {
			final XtraStage prevState2 = (XtraStage) session.lastEvent();
			if (prevState2 != status) {
				switch (status) {
					case DOWNLOAD:
						session.injectTime = timeNs;
						session.errorCode = "DOWNLOAD_ONLY";
						session.failTime = timeNs;
						break;
					case SUCCESS:
					// For TRIGGER, DOWNLOAD, INJECTION, SUCCESS, the INJECTION step ends the
					// session and the SUCCESS step then sets injectTime and a later successTime.
					case INJECTION:
						if (status == XtraStage.SUCCESS)
							session.injectTime = timeNs;
						else {
							session.errorCode = "NO_XTRA_ERROR";
							session.failTime = timeNs;
						}
						session.successTime = timeNs;
						session.markEnded(timeNs);
						break;
					case FAIL:
						session.errorCode = describeError(errorCode);
						session.failTime = timeNs;
						session.markEnded(timeNs);
						break;
					default:
						break;
				}
				session.recordEvent(status);

				return status;
			}
		} else
			FlpLog.warn(TAG, "Ignore invalid state");

		return null;
	}
}
