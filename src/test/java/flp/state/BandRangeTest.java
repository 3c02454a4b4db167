/*
 * Loads NetworkManager's band arrays into RadioTechnology and checks how channel numbers map to
 * bands. Ranges come out sorted by their low end and both ends count; gaps and technologies
 * without an array give 0.
 */
package flp.state;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.sec.location.nsflp2.manager.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The band range filter over NetworkManager's band arrays: both ends inclusive, sorted by low. */
@RunWith(RobolectricTestRunner.class)
public class BandRangeTest {
    @Test
    public void bandArraysLoadSortedAndChannelsMapToTheirBand() {
        // initBindComplete is what fills RadioTechnology's ranges; the NetworkManager itself isn't
        // kept.
        new NetworkManager(RuntimeEnvironment.getApplication(), Looper.getMainLooper()).initBindComplete(0);
        // band_info_nr lists 620000-653333 before 422000-434000; the ranges come out sorted.
        assertEquals(422000, RadioTechnology.NR.ranges.get(0).low);
        // 630000 lies in 620000-653333, giving 78.
        assertEquals(78, RadioTechnology.NR.getValueFor(630000));
        // 434000 and 422000 are the two ends of 422000-434000, and both are accepted.
        assertEquals(1, RadioTechnology.NR.getValueFor(434000));
        assertEquals(1, RadioTechnology.NR.getValueFor(422000));
        // 500000 falls between the two NR ranges, so 0.
        assertEquals(0, RadioTechnology.NR.getValueFor(500000));
        assertEquals(3, RadioTechnology.LTE.getValueFor(1200));
        assertEquals(8, RadioTechnology.WCDMA.getValueFor(3000));
        assertEquals(8, RadioTechnology.GSM.getValueFor(1000));
        // No array for CDMA: no band; and the start value Integer.MAX_VALUE matches none.
        assertEquals(0, RadioTechnology.CDMA.getValueFor(100));
        assertEquals(0, RadioTechnology.LTE.getValueFor(Integer.MAX_VALUE));
        assertEquals(true, new BandRangeFilter(5).accepts(new BandRange(5, 5, 9)));
        // 6 lies between 5 and 9 yet is refused, so BandRange's first argument takes part in the
        // test.
        assertEquals(false, new BandRangeFilter(6).accepts(new BandRange(1, 5, 9)));
    }
}
