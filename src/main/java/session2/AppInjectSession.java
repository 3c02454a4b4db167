/*
 * A session record that adds nothing to the base XtraSession fields.
 */
package session2;

public final class AppInjectSession extends XtraSession {
	public AppInjectSession(final long timeNs) {
		super(timeNs);
	}
}
