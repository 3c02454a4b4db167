/*
 * Checks LocationPolicy.providerToCode. The two fused provider names get codes that carry their
 * priority, gps gets the same code whatever the priority, and passive falls back to UK.
 */
package app.brimevia.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationPolicyTest {
    @Test
    public void providerCodeCarriesPriorityOnlyForFusedProviders() {
        assertEquals("FUSHI", LocationPolicy.providerToCode("fused", 100));
        assertEquals("GMSNO", LocationPolicy.providerToCode("GMS_FUSED", 200));
        assertEquals("GPS", LocationPolicy.providerToCode("gps", 100));
        assertEquals("UK", LocationPolicy.providerToCode("passive", 100));
    }
}
