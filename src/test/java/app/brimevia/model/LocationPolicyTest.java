package app.brimevia.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationPolicyTest {
    @Test
    public void providerCodeCarriesPriorityOnlyForFusedProviders() {
        assertEquals("FUSHI", LocationPolicy.providerToCode("fused", 100));
        assertEquals("GMSNO", LocationPolicy.providerToCode("GMS_FUSED", 200));
        assertEquals("GPS", LocationPolicy.providerToCode("gps", 100));
        assertEquals("UK", LocationPolicy.providerToCode("passive", 100));
    }

    @Test
    public void arraysAreServedUnderTheRawIdsTheCodeReads() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // NetworkManager reads the NR band ranges as 0x7f010004.
        assertArrayEquals(new String[] {"620000;653333;78", "422000;434000;1"},
                resources.getStringArray(0x7f010004));
        assertEquals("1.0.0", resources.getString(0x7f090014));
    }
}
