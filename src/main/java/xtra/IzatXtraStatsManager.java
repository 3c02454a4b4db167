/*
 * Turns IZAT XTRA download status strings into one-shot sessions. Each event creates and stores a
 * session marked SUCCESS or FAIL at once, logs the outcome and returns it. The constructor fills
 * downloadStatuses from a string-array resource; handleXtraEvent does not read that set.
 */
package xtra;

import android.support.v4.media.session.FlpLog;


import app.state.EventType;
import session2.IzatDownloadSession;

import android.content.Context;

import com.sec.location.nsflp2.R;

import java.util.HashSet;

public final class IzatXtraStatsManager extends XtraManager {
	private static final String QC_IZAT_TAG = "QcIzatXtraManager_FLP";
	public final HashSet<String> downloadStatuses = new HashSet<>();

	public IzatXtraStatsManager(final Context context) {
		final String[] resxtra = context.getResources().getStringArray(R.array.izat_xtra_statuses);
		for (final String stat: resxtra) {
			// Null and empty resource entries are skipped.
			if (stat != null && !stat.isEmpty())
				downloadStatuses.add(stat);
		}
	}

	@Override
	public final EventType handleXtraEvent(final long timeNs, final String... event) {
		// At least one argument is required; only the first is read.
		final String recvStatus = event[0];

		final IzatDownloadSession session = new IzatDownloadSession(timeNs);
		// Only this exact string counts as success; any other value, including null, becomes a
		// FAIL with that value as errorCode.
		if ("XTRA_STATS_DOWNLOAD_SUCCESS".equals(recvStatus)) {
			session.injectTime = timeNs;
			session.status = IzatXtraResult.SUCCESS;
		} else {
			session.status = IzatXtraResult.FAIL;
			session.injectTime = 0;
			session.errorCode = recvStatus;
		}
		sessions.add(session);

		if (session.status == IzatXtraResult.SUCCESS)
			FlpLog.info(QC_IZAT_TAG, "updateIzatXtraData, success status=" + recvStatus);
		else
			FlpLog.warn(QC_IZAT_TAG, "updateIzatXtraData, fail status=" + recvStatus);

		return session.status;
	}
}
