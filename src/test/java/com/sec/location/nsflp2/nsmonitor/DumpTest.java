/*
 * Prints the dump twice and reads its numbered section titles with a regex. It checks the fixed
 * sections and their order, confirms that optional sections appear only once something is recorded
 * for them, and confirms that every raw block is printed.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: the dump prints every section, numbered 1, 2, ... in order, and every raw block. */
@RunWith(RobolectricTestRunner.class)
public class DumpTest {
    /**
     * FIXED and TAIL list the mandatory titles. The optional extra-command section falls between
     * them, and the other optional sections come after TAIL, before Raw Data.
     */
    private static final String FIXED = "[Location History, Running list, Paused list, Provider Usage History, "
            + "Non-framework report history, Location Status, Device Status, NS-FLP Info, GMS Version Info, Setting History, "
            + "Location Icon History, Daily Location History, Detection History, GNSS Session History, ";
    private static final String TAIL = "Pattern History, Performance History, Position Mode History, Nlp Accuracy Summary, "
            + "NFW permission History, Location Low Power Mode History, Doze Stationary History, Motion Power Monitor History, ";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everySectionIsPrintedAndNumberedInOrder() throws Exception {
        ServiceHost host = new ServiceHost(folder.newFolder(), null);
        // An unknown extra command records nothing, so its optional section stays out.
        host.run("state SEND_EXTRA_COMMAND command=unknown_command packageName=com.example.maps");
        // The titles are compared as one joined list, so a missing, extra or reordered title fails
        // here.
        assertEquals(FIXED + TAIL + "Raw Data]", sections(host.dump()));

        // The optional sections take the next numbers only once they have data.
        host.run(String.join("\n",
                "state SEND_EXTRA_COMMAND command=force_time_injection packageName=com.example.maps",
                "state SETTINGS_IGNORED_STATE_CHANGED packageName=com.example.emergency provider=gps ignored=true",
                "broadcast android.app.action.ENTER_CAR_MODE",
                "state MOCK_PROVIDER_CHANGED provider=gps packageName=com.example.mock enabled=true"));
        String dump = host.dump();
        // Each scripted state adds one optional section. Inserting the extra-command section moves
        // every later section up one number, which the numbering check also verifies.
        assertEquals(FIXED + "GNSS Send Extra Command History, " + TAIL + "Location Settings Ignored History, Car Mode History, "
                + "Mock Provider History, Raw Data]", sections(dump));
        // Raw blocks are bracketed names on their own lines with no number, so they are checked as
        // plain text.
        for (String block : new String[] {"Satellite", "Session-GNSS", "Session-SUPL", "Session-XTRA", "Network", "Setting", "LPM",
                "Application", "NLP"}) {
            assertTrue(block, dump.contains("\n[" + block + "]\n"));
        }
    }

    /** The section titles; fails unless the numbers run 1, 2, 3 ... */
    private static String sections(String dump) {
        List<String> titles = new ArrayList<>();
        // (?m) anchors each line. The lazy title stops before trailing spaces or a colon, and
        // anything after the colon is dropped. Any line starting with digits, a dot and a space
        // counts as a title, so body lines in that form would break the numbering check.
        Matcher matcher = Pattern.compile("(?m)^(\\d+)\\. ([^:\\n]*?)\\s*(:.*)?$").matcher(dump);
        while (matcher.find()) {
            // The next title must carry titles.size() + 1; the whole dump is the failure message.
            assertEquals(dump, titles.size() + 1, Integer.parseInt(matcher.group(1)));
            titles.add(matcher.group(2));
        }
        return titles.toString();
    }
}
