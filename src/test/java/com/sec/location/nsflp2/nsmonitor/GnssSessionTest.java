/*
 * Runs two GNSS sessions through ServiceHost, with a satellite sky and position fixes. It reads
 * the dump's status lines, session history and raw blocks, plus the setMotionPowerSaveMode calls.
 * From these it checks the satellite summary, the session states with their offsets, and the
 * motion stop controller.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 and 5: engine on/off make GNSS sessions and drive the stop controller; satellite status is recorded. */
@RunWith(RobolectricTestRunner.class)
public class GnssSessionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void engineOnOffMakesSessionsAndSatelliteStatusIsRecorded() throws Exception {
        ServiceHost host = new ServiceHost(folder.newFolder(), null);
        StringBuilder sky = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Seven satellites at 40 dB-Hz, each marked used, are reported once a second for 5 s.
            sky.append("satellites 1:40:1 3:40:1 7:40:1 9:40:1 12:40:1 14:40:1 17:40:1\nadvance 1s\n");
        }
        host.run("state SUPPORT_ALGORITHM_TYPE type=1\n" // the motion stop controller
                + "request packageName=com.example.maps listenerId=L1 provider=gps interval=1000 quality=100 foreground=true uid=10101 pid=2001 requester=1 allowed=true permission=2\n"
                + "engine on\n"
                + "advance 2s\n"
                + "location gps 37.5665 126.9780 8.0\n"
                + sky
                + "engine on\n"); // already on: no second session
        String dump = host.dump();
        // Seven values of 40 are queued, so the top six average to 40.
        assertTrue(dump, dump.contains("[SATELLITE] VisibleSV=7 / UsedSv=7 / AvgTop6Cn0=40 /"));
        // Engine on with a 1000 ms request (an allowed interval) starts the controller's monitor.
        assertTrue(dump, dump.contains("[MOTION] Monitor=true / Stopped=false / Stationary=UNKNOWN / RegisterType=1 /"));
        assertTrue(dump, dump.contains(". Motion Power Monitor History\n[") && dump.contains(",ENGINE}"));
        // One [Satellite] raw entry per status, all with the same packed summary.
        String raw = dump.substring(dump.indexOf("[Satellite]\n") + 12, dump.indexOf("[Session-GNSS]")).trim();
        // The five entries separate at commas, so each packed summary must itself contain none.
        assertEquals(raw, 5, raw.split(",").length);

        host.run("state MOTION_STATE_CHANGED stationary=true\n"
                + "satellites 5:0.5:1 6:0.9:1\n" // below 1 dB-Hz: not counted, though used in the fix
                + "advance 2s\n"
                + "engine off\n");
        dump = host.dump();
        // Both new satellites are under 1 dB-Hz, so every count is 0 even though they are marked
        // used.
        assertTrue(dump, dump.contains("[SATELLITE] VisibleSV=0 / UsedSv=0 / AvgTop6Cn0=0 /"));
        assertTrue(dump, dump.contains("[MOTION] Monitor=true / Stopped=true / Stationary=TRUE / RegisterType=2 /"));
        // The only call carries true; engine off sent no false afterwards.
        assertEquals("[setMotionPowerSaveMode(true)]", host.callback.callsTo("setMotionPowerSaveMode").toString());
        // The history is cut between its heading and the next numbered section, so the checks
        // below cannot match text from another section.
        String history = dump.substring(dump.indexOf("14. GNSS Session History\n"), dump.indexOf("\n\n15."));
        // A total of 1 shows that the second engine on opened no session.
        assertTrue(history, history.contains("- Total 1 GNSS sessions\n"));
        // Strong sky for four samples in a row while fixed: OUTDOOR from the first of them.
        assertTrue(history, history.contains("{com.example.maps[L1] gps quality=100 interval=1000 uid=10101 allowed=true foreground=true}"
                + "-OUTDOOR.7_7_40_40(+2000ms)-NO_SATELLITE(+7000ms)-END(+9000ms)"));
        assertTrue(dump, dump.contains("[Session-GNSS]\nB,com.example.maps_1_1#"));
        // Jammer and screen-off spans never opened (JAMMER_OFF, screen on) count no time; the
        // motion stop counts its 2 s.
        assertTrue(dump, dump.contains("/ ScreenOffRuntime=0 / MotionStopTime=2 / JammerRuntime=0\n"));

        // A second session: first fix 1 s after START, three fixes, lost 3 s after the last one
        // (backdated to 1 ms after it), ended while LOST. The lost stretch counts once, however
        // late the dump: 8000 - 1000 - 4999 ms with a fix.
        String fix = "location gps 37.5665 126.9780 8.0\nadvance 1s\n";
        host.run("advance 10s\nstate UPDATE_GNSS_INTERVAL interval=1000\nengine on\nadvance 1s\n"
                + fix + fix + fix + "advance 4s\nengine off\nadvance 10s\n");
        dump = host.dump();
        // Timeline: on at 0, fixes at 1000, 2000 and 3000 ms, LOST stamped at 3001 ms, off at 8000
        // ms. The extra 10 s before the dump adds nothing to the lost stretch.
        assertTrue(dump, dump.contains("-FIRST_FIX(+1000ms)-LOST(+3001ms)-NO_SATELLITE(+8000ms)-END(+8000ms) {d=0.00,ff=1,f=2,l=4,"));
    }
}
