/*
 * Checks GnssConfigParser's device matching and line parsing. A target matches on ALL or on one
 * whole underscore-separated piece. A CONFIG line becomes an entry only when its vendor, model,
 * PDA and region targets all fit the device set up in the test.
 */
package gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SemSystemProperties;

import app.brimevia.model.StatusSingleton;

import db.ConfigEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The policy parser's device match: vendor, model, PDA and region; "ALL"; underscore lists. */
@RunWith(RobolectricTestRunner.class)
public class GnssConfigParserTest {
    @Test
    public void targetListsMatchWholePiecesOnly() {
        // ALL matches even when the device value is null.
        assertTrue(GnssConfigParser.matchesDevice("ALL", null));
        assertTrue(GnssConfigParser.matchesDevice("SM-A_SM-B", "SM-B"));
        // Pieces compare whole: a prefix of SM-B fails, and so does the full list text, which is
        // split rather than compared as one string.
        assertFalse(GnssConfigParser.matchesDevice("SM-A_SM-B", "SM-"));
        assertFalse(GnssConfigParser.matchesDevice("SM-A_SM-B", "SM-A_SM-B"));
        // A null device value fails against a real target, and a null target fails too.
        assertFalse(GnssConfigParser.matchesDevice("SM-A", null));
        assertFalse(GnssConfigParser.matchesDevice(null, "SM-A"));
    }

    @Test
    public void configLinesNeedEveryTargetToMatchThisDevice() {
        // These properties and the region feed the model, PDA and region targets below, and the
        // chip vendor is set to 4.
        SemSystemProperties.set("ro.product.model", "SM-S921");
        SemSystemProperties.set("ro.build.PDA", "S921XXU1");
        StatusSingleton.INSTANCE.region = "EUR";
        StatusSingleton.INSTANCE.setChipVendor(4);
        // Fields are source, key, one-time use and value, then the vendor, model, PDA and region
        // targets; here the model and region lists each hold this device's piece.
        ConfigEntry entry = GnssConfigParser.parseConfig("CONFIG,SUPL_VER,1,0x20000,ALL,SM-S911_SM-S921,ALL,KOR_EUR");
        assertEquals("CONFIG SUPL_VER 1 0x20000", entry.category + " " + entry.key + " " + entry.oneTimeUse + " " + entry.value);
        // A vendor field of 3 still matches with the chip vendor set to 4, unlike 1 and 2 below.
        assertEquals("4", GnssConfigParser.parseConfig("CONFIG,LPP,0,4,3,ALL,S921XXU1,ALL").value);
        // Vendor 1 (Broadcom) and 2 (Qualcomm) lines are for other chips.
        assertNull(GnssConfigParser.parseConfig("CONFIG,LPP,0,2,1,ALL,ALL,ALL"));
        assertNull(GnssConfigParser.parseConfig("CONFIG,LPP,0,2,2,ALL,ALL,ALL"));
        // Each of these lines fails one target in turn: model, PDA, then region.
        assertNull(GnssConfigParser.parseConfig("CONFIG,LPP,0,2,ALL,SM-S911,ALL,ALL"));
        assertNull(GnssConfigParser.parseConfig("CONFIG,LPP,0,2,ALL,ALL,S911XXU1,ALL"));
        assertNull(GnssConfigParser.parseConfig("CONFIG,LPP,0,2,ALL,ALL,ALL,KOR"));
        // A missing region leaves seven fields.
        assertNull(GnssConfigParser.parseConfig("CONFIG,LPP,0,2,ALL,ALL,ALL,"));
        // Feature lines are not matched to the device; other sources are dropped.
        assertEquals("240", GnssConfigParser.parseConfig("NSFLP_FEATURE,MOTION_CONTROL_DURATION,0,240").value);
        assertNull(GnssConfigParser.parseConfig("OTHER,KEY,0,1"));
    }
}
