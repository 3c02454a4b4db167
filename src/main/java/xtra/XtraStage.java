/*
 * XTRA stages whose declaration order is significant, because QcXtraManager accepts a stage only
 * when its ordinal increases.
 */
package xtra;

import app.state.EventType;

public enum XtraStage implements EventType {
	INITIAL, TRIGGER, DOWNLOAD, INJECTION, SUCCESS, FAIL, INTEGRITY;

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
