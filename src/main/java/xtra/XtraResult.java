/*
 * Two-outcome XTRA result whose code is its ordinal and whose description has an XTRA prefix.
 */
package xtra;

import app.state.EventType;

public enum XtraResult implements EventType {
	SUCCESS, FAIL;

	@Override
	public final int getCode() {
		return ordinal();
	}

	@Override
	public final String describe() {
		return "XTRA." + this;
	}

	@Override
	public final boolean isOngoing() {
		return true;
	}
}
