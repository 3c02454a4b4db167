/*
 * Two-outcome event type whose code is its ordinal and whose description carries an IZAT_XTRA
 * prefix.
 */
package xtra;

import app.state.EventType;

public enum IzatXtraResult implements EventType {
	SUCCESS, FAIL;

	@Override
	public final int getCode() {
		return ordinal();
	}

	@Override
	public final String describe() {
		return "IZAT_XTRA." + toString();
	}

	@Override
	public final boolean isOngoing() {
		return true;
	}
}
