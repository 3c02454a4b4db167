/*
 * Feeds SpeedState one speed sample per second and checks when a range change is confirmed and how
 * it is dated.
 */
package fusedlocation.state;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session's speed range: a new range takes effect after 30 more samples in it, dated 30 s back. */
@RunWith(RobolectricTestRunner.class)
public class SpeedStateTest {
    @Test
    public void eachChangeNeedsItsOwnConfirmation() {
        SpeedState state = new SpeedState();
        state.onTick(0);
        for (int second = 1; second <= 31; second++) {
            assertEquals(-1, state.computeStateDuration(second * 1000L, 20));
        }
        // Samples at 1 to 31 s return -1; the one at 32 s confirms the change, dated 32000 − 30000
        // = 2000.
        assertEquals(2000, state.computeStateDuration(32000, 20));
        assertEquals(app.state.SpeedState.FROM_10_TO_45, state.currentState);
        // A faster sample right after the switch starts a new count.
        assertEquals(-1, state.computeStateDuration(33000, 60));
        assertEquals(app.state.SpeedState.FROM_10_TO_45, state.currentState);
    }
}
