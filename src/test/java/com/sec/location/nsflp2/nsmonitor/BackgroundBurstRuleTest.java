/*
 * Drives the service with ServiceHost scripts and counts the NSMC calls to sendLogToHqm. Only the
 * package whose requests meet the spacing, window and background conditions is reported, and its
 * report carries the package name and RT_RUN.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The background burst rule: a package that makes 5 background requests to one provider, each at
 * least 3 s after the last counted one and all within an hour, is reported once as NSMC through
 * sendLogToHqm. Foreground requests (screen on) are not counted.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundBurstRuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A background (or foreground) gps request of the package every gap seconds, ids P1, P2... */
    static String requests(String packageName, boolean foreground, int... gaps) {
        // Each step advances the clock by its gap before issuing the request, so gaps 0, 3 place
        // requests at t and t + 3 s. Each listener id is the package name followed by the index.
        StringBuilder script = new StringBuilder();
        for (int i = 0; i < gaps.length; i++) {
            script.append("advance ").append(gaps[i]).append("s\nrequest packageName=").append(packageName)
                    .append(" listenerId=").append(packageName).append(i).append(" provider=gps interval=1000 quality=100 uid=10300 allowed=true foreground=")
                    .append(foreground).append('\n');
        }
        return script.toString();
    }

    @Test
    public void fiveSpacedBackgroundRequestsWithinAnHourAreReportedOnce() throws Exception {
        // All three packages share one host, and the report count below covers every run made on
        // it.
        ServiceHost host = new ServiceHost(folder.newFolder(), null);
        // Two requests, then three more two hours later: the first two left the window.
        host.run(requests("com.example.late", false, 0, 3) + "advance 2h\n" + requests("com.example.late", false, 0, 3, 3));
        // Five foreground requests while the screen is on.
        host.run(requests("com.example.front", true, 3, 3, 3, 3, 3));
        // The late package has only three requests inside its window, and the front package's
        // requests are foreground, so neither is reported.
        assertEquals(0, nsmc(host).size());
        // The request 1 s after the fourth is not counted; the one at 12 s is the fifth.
        host.run(requests("com.example.walk", false, 3, 3, 3, 3, 1, 2));
        List<String> reports = nsmc(host);
        assertEquals(reports.toString(), 1, reports.size());
        assertTrue(reports.get(0), reports.get(0).contains("\"PK_NAM\":\"com.example.walk\""));
        // RT_RUN is the span from the first counted request to the fifth. The requests fall at 3,
        // 6, 9, 12, 13 and 15 s. The one at 13 s is under 3 s after 12 s and is not counted, so
        // the fifth is at 15 s: 15 - 3 = 12 s.
        assertTrue(reports.get(0), reports.get(0).contains("\"RT_RUN\":\"12000\""));
    }

    static List<String> nsmc(ServiceHost host) {
        // Only calls beginning with the NSMC code are kept, so other feature codes sent by the
        // same host do not affect the count.
        return host.callback.callsTo("sendLogToHqm").stream().filter(c -> c.startsWith("sendLogToHqm(NSMC")).collect(Collectors.toList());
    }
}
