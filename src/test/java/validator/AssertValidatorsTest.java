/*
 * Checks the Qualcomm validator's JSON records and the shared vendor validator in its S.LSI and
 * MediaTek setups. It covers which inputs give an AssertRecord and which give null, and how
 * fields, the hash and the start time are filled. Times are on the device's elapsed clock, with
 * NOW as the moment of receipt.
 */
package validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;

import assertion.AssertRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What each chip's assert validator accepts and refuses. */
@RunWith(RobolectricTestRunner.class)
public class AssertValidatorsTest {
    private static final long NOW = 1_000_000_000L;
    /** Screen on, AP temperature, battery, GNSS enabled time, CP crash time (GnssAssertDetector's). */
    private static final Object[] EXTRAS = {true, 30f, 50, 0L, 0L};

    @Test
    public void qualcommTakesJsonOfAGnssTaskOrARecentReset() {
        QcAssertValidator qc = new QcAssertValidator();
        String json = "{\"Task\":\"mgp_mc\",\"File\":\"mc.c\",\"Line\":\"7\",\"Msg_\":\"oops\"}";
        // Arguments are the JSON, the receipt time, the reset time, the duration and the app; the
        // task mgp_mc is accepted whatever the reset time.
        AssertRecord info = qc.validate(json, NOW, 5_000L, 42L, "com.example.maps");
        // The task lands in swVersion, and the message gains a _duration= suffix from the duration
        // argument.
        assertEquals("mgp_mc mc.c 7 oops_duration=42 5000 com.example.maps",
                info.swVersion + " " + info.fileName + " " + info.fileLine + " " + info.message + " " + info.startTime + " " + info.appName);
        String other = json.replace("mgp_mc", "MODEM");
        // Another task counts only when a reset was seen less than 3 minutes before, with a duration.
        assertEquals("MODEM", qc.validate(other, NOW, NOW - 179_000L, 42L, null).swVersion);
        // Exactly 180000 ms is refused, so the bound is strict.
        assertNull(qc.validate(other, NOW, NOW - 180_000L, 42L, null));
        // A duration of -1 is refused even with a recent reset.
        assertNull(qc.validate(other, NOW, NOW - 1_000L, -1L, null));
        // The message key must be Msg_; Msg alone is refused.
        assertNull(qc.validate(json.replace("\"Msg_\"", "\"Msg\""), NOW, 5_000L, 42L, null));
        assertNull(qc.validate("not json", NOW, 5_000L, 42L, null));
        // Without the app argument the call is refused.
        assertNull(qc.validate(json, NOW, 5_000L, 42L));
    }

    @Test
    public void lsiTakesSixFieldsAndAGitHash() {
        VendorAssertValidator lsi = new VendorAssertValidator("LsiGnssAssertValidator_FLP", 1);
        // The validator reads the wall clock of the device, Robolectric's clock.
        long wallTime = 1_797_000_000_000L;
        // Robolectric's clock, not the host's, is what the validator reads.
        SystemClock.setCurrentTimeMillis(wallTime);
        // The date is formatted as the validator parses it, 60 s before the wall time; whole
        // seconds keep the shift exact.
        String date = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.getDefault(Locale.Category.FORMAT))
                .format(new Date(wallTime - 60_000L));
        // After the G tag come six comma fields: date, version, file, line, message and CP name.
        // The git_hash after the semicolon joins the version with an underscore.
        AssertRecord info = lsi.validate("G," + date + ",SW1.0,gnss_main.c,120,watchdog,CP1;git_hash=3f2a9c1", NOW, EXTRAS);
        assertEquals("S.LSI SW1.0_3f2a9c1 gnss_main.c 120 watchdog CP1",
                info.chipVendor + " " + info.swVersion + " " + info.fileName + " " + info.fileLine + " " + info.message + " " + info.cpName);
        // The assert happened about a minute before it was received.
        long shift = NOW - info.startTime;
        // startTime = NOW − (wall time − assert date) = NOW − 60000.
        assertEquals(60_000L, shift);
        // No hash, a key other than git_hash, five fields and an unreadable date are each refused.
        assertNull(lsi.validate("G," + date + ",SW1.0,gnss_main.c,120,watchdog", NOW, EXTRAS));
        assertNull(lsi.validate("G," + date + ",SW1.0,gnss_main.c,120,watchdog;hash=3f2a9c1", NOW, EXTRAS));
        assertNull(lsi.validate("G," + date + ",SW1.0,gnss_main.c,120;git_hash=3f2a9c1", NOW, EXTRAS));
        assertNull(lsi.validate("G,not a date,SW1.0,gnss_main.c,120,watchdog;git_hash=3f2a9c1", NOW, EXTRAS));
        // An assert dated before the device's elapsed clock began is refused.
        assertNull(lsi.validate("G," + date + ",SW1.0,gnss_main.c,120,watchdog;git_hash=3f2a9c1", 30_000L, EXTRAS));
        assertNull(lsi.validate("G," + date + ",SW1.0,gnss_main.c,120,watchdog;git_hash=3f2a9c1", NOW, true, 30f, 50));
    }

    @Test
    public void mediatekTakesSixFieldsWithoutHash() {
        VendorAssertValidator mtk = new VendorAssertValidator("MtkGnssAssertValidator_FLP", 0);
        // Dated now, so the shift is about zero.
        String date = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.getDefault(Locale.Category.FORMAT)).format(new Date());
        // MediaTek keeps the version as given, with no hash.
        AssertRecord info = mtk.validate("G," + date + ",MT1.2,mnl.c,88,timeout", NOW, EXTRAS);
        assertEquals("MediaTek MT1.2 mnl.c 88 timeout",
                info.chipVendor + " " + info.swVersion + " " + info.fileName + " " + info.fileLine + " " + info.message);
        // Five fields are refused here too.
        assertNull(mtk.validate("G," + date + ",MT1.2,mnl.c,88", NOW, EXTRAS));
    }
}
