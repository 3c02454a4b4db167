/*
 * A download outcome record that counts as expired once currentTime exceeds startTime by more than
 * 86400000.
 */
package session2;

import xtra.IzatXtraResult;

public final class IzatDownloadSession extends XtraSession implements Expirable {
	public IzatXtraResult status;

	public IzatDownloadSession(final long timeNs) {
		super(timeNs);
	}

	@Override
	public final Boolean isExpired(final long currentTime) {
		return currentTime - startTime > 86400000L;
	}
}
