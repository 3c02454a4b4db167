/*
 * Feeds SatelliteState timed samples and reads back either the time a change is dated to or -1 for
 * none, along with the resulting state. It covers the startup hold, the four-sample confirmation
 * while fixed, and the immediate switch when not fixed or when no satellite is left. It also
 * covers the thresholds that differ going up and going down.
 */
package fusedlocation.state;

import static org.junit.Assert.assertEquals;

import app.state.SessionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The session's satellite state: a change while fixed needs three more matching samples, the
 * first seconds keep INIT, and the thresholds shift against the direction of a change.
 * Samples are (previous visible, top-6 C/N0, visible, count >= 35, >= 30, >= 25, fixed).
 */
@RunWith(RobolectricTestRunner.class)
public class SatelliteStateTest {
    /**
     * JUnit makes a new instance per test method, so each test starts from a fresh state.
     */
    private final SatelliteState state = new SatelliteState();

    private long sample(long time, int top6, int visible, int c35, int c30, int c25, int fixed) {
        // The previous visible count is always 0 here; this helper always passes the seven-value
        // form.
        return state.computeStateDuration(time, 0, top6, visible, c35, c30, c25, fixed);
    }

    @Test
    public void aChangeWhileFixedNeedsFourMatchingSamples() {
        // onTick(0) starts the session at time 0, the base of the 3 s hold.
        state.onTick(0);
        // Indoor sky in the first 3 s stays INIT.
        assertEquals(-1, sample(2000, 30, 5, 0, 3, 4, 1));
        assertEquals(SessionState.INIT, state.currentState);
        // Open sky while fixed: pending at 5 s, confirmed by the fourth sample, dated 3 s back.
        assertEquals(-1, sample(5000, 40, 7, 7, 7, 7, 1));
        assertEquals(-1, sample(6000, 40, 7, 7, 7, 7, 1));
        assertEquals(-1, sample(7000, 40, 7, 7, 7, 7, 1));
        // The sample at 5000 starts the pending change, 6000 and 7000 match, and 8000 is the
        // fourth: the change is dated 8000 − 3000 = 5000.
        assertEquals(5000, sample(8000, 40, 7, 7, 7, 7, 1));
        assertEquals(SessionState.OUTDOOR, state.currentState);
        // Losing every satellite switches at once, fixed or not.
        assertEquals(9000, sample(9000, 0, 0, 0, 0, 0, 1));
        assertEquals(SessionState.NO_SATELLITE, state.currentState);
        // A sample of the wrong size is refused.
        assertEquals(-1, state.computeStateDuration(10000, 0, 40, 7));
        assertEquals(SessionState.NO_SATELLITE, state.currentState);
    }

    @Test
    public void thresholdsShiftAgainstTheDirectionOfChange() {
        state.onTick(0);
        // Going up needs 37 dB-Hz and 7 strong satellites: 36 with 6 is only mild indoor.
        assertEquals(5000, sample(5000, 36, 6, 6, 6, 6, 0));
        assertEquals(SessionState.MILD_INDOOR, state.currentState);
        assertEquals(6000, sample(6000, 37, 7, 7, 7, 7, 0));
        assertEquals(SessionState.OUTDOOR, state.currentState);
        // Going down needs a drop below 33 dB-Hz or under 5 strong satellites: 34 with 6 stays.
        assertEquals(-1, sample(7000, 34, 7, 6, 7, 7, 0));
        assertEquals(SessionState.OUTDOOR, state.currentState);
        // No satellite reaches 35 dB-Hz, which is fewer than 5, so the state drops even with 7
        // visible.
        assertEquals(8000, sample(8000, 30, 7, 0, 7, 7, 0));
        assertEquals(SessionState.MILD_INDOOR, state.currentState);
    }
}
