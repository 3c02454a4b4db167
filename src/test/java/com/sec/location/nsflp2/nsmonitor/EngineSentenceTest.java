/*
 * Sets the GNSS hardware model name before the host is built, then feeds engine sentences between
 * engine on and engine off. It checks the chipset line, the XO temperature summary, exactly one
 * SUPL and one XTRA session entry, and a single assert that is both printed and sent.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: on an S.LSI chip the engine's sentences give SUPL and XTRA sessions, XO lines and GNSS asserts. */
@RunWith(RobolectricTestRunner.class)
public class EngineSentenceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void lsiSentencesFillSuplXtraXoAndAsserts() throws Exception {
        // DeviceManager.detectChipset reads the vendor from the GNSS hardware model name: log mode 4.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setGnssHardwareModelName("S.LSI,S5E9925,v1.0");
        ServiceHost host = new ServiceHost(folder.newFolder(), null);
        // Each refused or foreign sentence sits next to a valid one, so the exact counts below
        // also show that the bad ones added nothing.
        host.run("engine on\n"
                + "sentence $PSECSUPL,1,2,3,4,BOGUS_ERROR,suplStartSentEvent,5*00\n" // unknown error: refused
                + "sentence $PSECSUPL,1,2,3,4,,suplStartSentEvent,5*00\n"
                + "advance 1s\n"
                + "sentence $PSECSUPL,1,2,3,4,,suplRespReceivedEvent,5*00\n"
                + "sentence $PSECSUPL,1,2,3,4,,suplPosReceivedEvent,5*00\n"
                + "sentence $PSECSUPL,1,2,3,4,,suplEndReceivedEvent,5*00\n"
                + "sentence $PSECEE,BOGUS,0,XTRA3,xtra3.bin\n" // unknown result: refused
                + "sentence $PSECEE,SUCCESS,0,XTRA3,xtra3.bin\n"
                + "sentence $PSECXO,TEMP,31.5\n"
                + "sentence $PSECXO,TEMP,-42.5\n"
                + "sentence $GPGGA,1,2,3,4,5,6,7,8\n" // not an engine message of this chip
                + "sentence G,{now:MM-dd-yyyy HH:mm:ss},SW_1.2,gnss_main.c,120,watchdog;git_hash=ab12\n"
                + "sentence G,{now:MM-dd-yyyy HH:mm:ss},SW_1.2,gnss_main.c,130,nohash\n" // no git_hash: refused
                + "advance 2s\n"
                + "engine off\n");
        String dump = host.dump();
        assertTrue(dump, dump.contains("[GNSS_CHIPSET] S.LSI / S5E9925 / v1.0"));
        // Two samples; the one of largest magnitude is kept with its sign.
        assertTrue(dump, dump.contains("[XO_TEMPERATURE] Error count=2 / Max value=-42.5\n"));
        String supl = dump.substring(dump.indexOf("[Session-SUPL]\n"), dump.indexOf("[Session-XTRA]"));
        // One # mark is expected in the SUPL block; the refused BOGUS_ERROR sentence must not add
        // a second.
        assertEquals(supl, 1, supl.split("#").length - 1);
        String xtra = dump.substring(dump.indexOf("[Session-XTRA]\n"), dump.indexOf("[Network]"));
        assertEquals(xtra, 1, xtra.split("#").length - 1);
        assertTrue(dump, dump.contains("\nADAD PKNM=null,CHIP_VENDOR=S.LSI,FILE_NAME=gnss_main.c,FILE_LINE=120,MESSAGE=watchdog,"));
        // CHIP_SW joins the sentence's software version and its git_hash with an underscore, and
        // CHIP_HW is the model part of the hardware name.
        assertTrue(dump, dump.contains(",CHIP_HW=S5E9925,CHIP_SW=SW_1.2_ab12,"));
        assertFalse(dump, dump.contains("FILE_LINE=130"));
        // Exactly one ADAD call went to sendLogToHqm, matching the one accepted assert sentence.
        assertEquals(1, host.callback.callsTo("sendLogToHqm").stream().filter(c -> c.startsWith("sendLogToHqm(ADAD,")).count());
        // The title is matched from its ". " onward, so the check holds whatever number the
        // section gets.
        assertTrue(dump, dump.contains(". GNSS Assert History\nTotal 1 Assert information"));
    }
}
