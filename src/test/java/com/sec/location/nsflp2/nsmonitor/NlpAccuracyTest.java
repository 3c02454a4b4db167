/*
 * Gives a passive GPS position and then network positions with and without a source type, and
 * checks the NLP accuracy summary, the [NLP] raw block and the session text in the dump. Each
 * distance is measured from the last gps position: 0.0001 degree of latitude is about 11.09 m and
 * 0.0020 degree about 221.98 m.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: passive gps and network fixes give the NLP accuracy summary and the [NLP] raw block. */
@RunWith(RobolectricTestRunner.class)
public class NlpAccuracyTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void networkFixesAreMeasuredAgainstTheGpsFix() throws Exception {
        ServiceHost host = new ServiceHost(folder.newFolder(), null);
        host.run("engine on\n"
                + "location gps 37.5665 126.9780 8.0\n"
                + "advance 1s\n"
                + "location network 37.5666 126.9780 20.0 networkLocationType=wifi\n" // 11 m off
                + "advance 1s\n"
                + "location network 37.5685 126.9780 300.0 networkLocationType=cell\n" // 222 m off: an error
                + "advance 1s\n"
                + "location network 37.5700 126.9780 50.0\n" // no source type: not evaluated
                + "advance 30s\n"
                + "location network 37.5667 126.9780 20.0 networkLocationType=wifi\n" // 33 s after the gps fix
                + "engine off\n");
        String dump = host.dump();
        // The summary runs from its own heading to the next section's heading.
        String summary = dump.substring(dump.indexOf(". Nlp Accuracy Summary\n"), dump.indexOf("NFW permission History"));
        // Three sources: wifi, cell, and cell_error for the same cell position. The untyped
        // position and the wifi one 33 s later add none.
        assertEquals(summary, 3, summary.split("- Source\\[").length - 1);
        assertTrue(summary, summary.contains("- Source[wifi] Fix=1 / DistDeltaAverage=11.09"));
        assertTrue(summary, summary.contains("- Source[cell] Fix=1 / DistDeltaAverage=221.97"));
        assertTrue(summary, summary.contains("- Source[cell_error] Fix=1 / DistDeltaAverage=221.97"));
        // Only the error (over 100 m) goes to the raw history and to the session.
        String raw = dump.substring(dump.indexOf("[NLP]\n") + 6);
        // The raw block opens with the cell_A source line, then one # entry.
        assertTrue(raw, raw.startsWith("cell_A\n#"));
        assertEquals(raw, 1, raw.split("#").length - 1);
        // The session line keeps the unrounded distance, 221.97662 m.
        assertTrue(dump, dump.contains(",cell,221.97662m)]"));
    }
}
