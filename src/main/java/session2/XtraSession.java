/*
 * Common session fields; errorCode defaults to NO_XTRA_ERROR until a failure replaces it.
 */
package session2;

public abstract class XtraSession {
	public final long startTime;
	public long failTime = 0;
	public String errorCode = "NO_XTRA_ERROR";
	public long injectTime;

	public XtraSession(final long timeNs) {
		this.startTime = timeNs;
	}
}
