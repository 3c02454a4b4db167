/*
 * Trigger and outcome states whose code is their ordinal and whose descriptions have an XTRA
 * prefix.
 */
package xtra;

import app.state.EventType;

public enum XtraTriggerResult implements EventType {
	TRIGGER, SUCCESS, FAIL;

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
