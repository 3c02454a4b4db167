/*
 * Tracks one of five device conditions, chosen by mode: charging source (0), folder lid (1), reset
 * state (2), screen (3) and UI mode (any other value). onTick seeds the tracker from the current
 * StatusSingleton values, while computeStateDuration maps a new raw value in values[0] to the
 * matching enum. It enters that state only when it differs from currentState and returns the entry
 * time, or -1 when nothing changed. Both methods carry the same integer-to-state mappings, so a
 * change to one mapping must be made in both.
 */
package fusedlocation.state;

import android.support.v4.media.session.FlpLog;
import app.brimevia.model.StatusSingleton;
import app.state.ChargingState;
import app.state.FolderState;
import app.state.ResetState;
import app.state.ScreenState;
import app.state.StateTracker;
import app.state.UiModeState;

public final class DeviceEnvironmentState extends StateTracker {
    /**
     * Set once at construction; every switch in this class branches on it, so one instance tracks
     * only one condition for its whole life.
     */
    public final int mode;

    public DeviceEnvironmentState(int mode) {
        super();
        this.mode = mode;
    }

    private final void ignoreTime(long time) {
    }

    @Override
    public void onStateExited(long time) {
        int currentMode = this.mode;
    }

    @Override
    public final void onTick(long time) {
        switch(this.mode) {
            case 0:
                int plugType = StatusSingleton.INSTANCE.plugType;
                ChargingState chargingState;
                // Plug type 1 maps to AC, 2 to USB and 4 to wireless; any other value, including
                // 0, becomes UNKNOWN.
                if (plugType != 1) {
                    if (plugType != 2) {
                        if (plugType != 4) {
                            chargingState = ChargingState.UNKNOWN;
                        } else {
                            chargingState = ChargingState.PLUGGED_WIRELESS;
                        }
                    } else {
                        chargingState = ChargingState.PLUGGED_USB;
                    }
                } else {
                    chargingState = ChargingState.PLUGGED_AC;
                }

                this.enterState(time, chargingState);
                break;
            case 1:
                this.enterState(time, StatusSingleton.INSTANCE.folderOpen ? FolderState.OPEN : FolderState.CLOSE);
                break;
            case 2:
                // The reset condition is not read from StatusSingleton; every tick starts it at
                // RECOVER.
                ResetState resetState = ResetState.RECOVER;
                this.enterState(time, resetState);
                break;
            case 3:
                this.enterState(time, StatusSingleton.INSTANCE.screenOn ? ScreenState.ON : ScreenState.OFF);
                break;
            // Any mode other than 0 to 3, negative values included, lands here as the UI mode
            // tracker.
            default:
                // UI mode 1 is NORMAL, 3 is CAR and 2 is DEX; every other value falls to OTHERS.
                int dockMode = StatusSingleton.INSTANCE.uiModeType;
                UiModeState uiModeState;
                if (dockMode == 1) {
                    uiModeState = UiModeState.NORMAL;
                } else if (dockMode == 3) {
                    uiModeState = UiModeState.CAR;
                } else if (dockMode == 2) {
                    uiModeState = UiModeState.DEX;
                } else {
                    uiModeState = UiModeState.OTHERS;
                }

                this.enterState(time, uiModeState);
        }

    }

    @Override
    public final long computeStateDuration(long time, Integer... values) {
        // Stays -1 unless a branch below enters a new state, in which case it becomes the entry
        // time.
        long result = -1L;
        switch(this.mode) {
            case 0:
                // values[0] is unboxed here without a length or null check, so an empty array or a
                // null entry throws; only the UI mode branch checks the length first.
                int plugType = values[0];
                ChargingState currentCharging = (ChargingState)this.currentState;
                ChargingState newCharging;
                if (plugType != 1) {
                    if (plugType != 2) {
                        if (plugType != 4) {
                            newCharging = ChargingState.UNKNOWN;
                        } else {
                            newCharging = ChargingState.PLUGGED_WIRELESS;
                        }
                    } else {
                        newCharging = ChargingState.PLUGGED_USB;
                    }
                } else {
                    newCharging = ChargingState.PLUGGED_AC;
                }

                // Example: current PLUGGED_USB with plugType 1 gives PLUGGED_AC, so that state is
                // entered at time and time is returned; a repeated 1 leaves the state alone and
                // returns -1.
                if (currentCharging != newCharging) {
                    this.enterState(time, newCharging);
                    result = time;
                }
                break;
            case 1:
                Integer lidValue = values[0];
                FolderState currentFolder = (FolderState)this.currentState;
                FolderState newFolder;
                // A null value counts as closed, as does any value other than 1.
                if (lidValue != null && lidValue == 1) {
                    newFolder = FolderState.OPEN;
                } else {
                    newFolder = FolderState.CLOSE;
                }

                if (currentFolder != newFolder) {
                    this.enterState(time, newFolder);
                    result = time;
                }
                break;
            case 2:
                ResetState recover = ResetState.RECOVER;
                ResetState currentReset = (ResetState)this.currentState;
                ResetState newReset;
                // Only 1 selects SILENT; any other value returns to RECOVER.
                if (values[0] == 1) {
                    newReset = ResetState.SILENT;
                } else {
                    newReset = recover;
                }

                if (currentReset != newReset) {
                    this.enterState(time, newReset);
                    result = time;
                }
                break;
            case 3:
                ScreenState currentScreen = (ScreenState)this.currentState;
                int screenValue = values[0];
                ScreenState newScreen;
                if (screenValue == 1) {
                    newScreen = ScreenState.ON;
                } else {
                    newScreen = ScreenState.OFF;
                }

                if (currentScreen != newScreen) {
                    this.enterState(time, newScreen);
                    result = time;
                }
                break;
            default:
                boolean changed = false;
                // With no value the UI mode is left unchanged and -1 is returned after the
                // warning.
                if (values.length < 1) {
                    FlpLog.warn("UiMode_FLP", "Invalid parameters");
                } else {
                    int uiModeValue = values[0];
                    UiModeState newUiMode;
                    if (uiModeValue == 1) {
                        newUiMode = UiModeState.NORMAL;
                    } else if (uiModeValue == 3) {
                        newUiMode = UiModeState.CAR;
                    } else if (uiModeValue == 2) {
                        newUiMode = UiModeState.DEX;
                    } else {
                        newUiMode = UiModeState.OTHERS;
                    }

                    if (this.currentState != newUiMode) {
                        this.enterState(time, newUiMode);
                        changed = true;
                    }
                }

                if (changed) {
                    result = time;
                }
        }

        return result;
    }
}
