/*
 * Runs one location app's session through a simulated day. It reads the sendLogToHqm calls as an
 * ordered list of feature codes, and it reads the dump. Together these pin down when the daily log
 * goes out, the order of its records, when the hourly expiry drops a session, and how the day
 * window clips a session.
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

/** Job 12: the daily log goes to HQM after a full day; the hourly tick drops day-old data. */
@RunWith(RobolectricTestRunner.class)
public class DailyReportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dailyLogAfterADayAndHourlyExpiry() throws Exception {
        // The app is installed before the host is built; its version, 2.1, is the PKVS value
        // checked later.
        ServiceHost.installLocationApp("com.example.maps", 10101);
        ServiceHost host = new ServiceHost(folder.newFolder(), null);
        host.run(String.join("\n",
                "request packageName=com.example.maps listenerId=L1 provider=gps interval=1000 quality=100 foreground=true uid=10101 pid=2001 requester=1 allowed=true permission=2",
                "engine on",
                "advance 1m",
                "engine off",
                "state LOCATION_REMOVE packageName=com.example.maps listenerid=L1 requester=1 procState=2 hasLocationCapability=true",
                "location network 37.5668 126.9785 40.0 networkLocationType=s:wifi",
                "advance 23h"));
        // The session without a fix is reported as a detection at once; less than a day after
        // the start, the 60 s check has sent no daily log yet.
        assertEquals("[ADLT]", features(host));
        // At 23 h the session is still counted, because no hourly tick has yet found it a day old.
        assertTrue(host.dump().contains("- Total 1 GNSS sessions"));

        // host.advance moves the clock without a script: 23 h + 2 h = 25 h, which passes a full
        // day since the start.
        host.advance(2 * 3_600_000L);
        // A day after the start: the daily log, the detection totals, the engine totals and the
        // app's provider use (with its version) go out in that order.
        assertEquals("[ADLT, NSLP, ADLP, NSPE, PKPU]", features(host));
        String sent = host.callback.callsTo("sendLogToHqm").toString();
        assertTrue(sent, sent.contains("\"PKNM\":\"com.example.maps\",\"PKVS\":\"2.1\""));
        assertTrue(sent, sent.contains("\"NLRCW\":\"1\""));
        String dump = host.dump();
        // (?s) lets .* cross lines. In the dump the NSPE record comes before NSLP, the reverse of
        // the order in which they were sent.
        assertTrue(dump, dump.matches("(?s).*12. Daily Location History\n\\d+,NSPE,.*\n\\d+,NSLP,.*"));
        // The first hourly tick, 25 h after the start, dropped the day-old session.
        assertTrue(dump, dump.contains("14. GNSS Session History\n- No GNSS session"));
    }

    @Test
    public void aShortSessionAcrossTheWindowStartCountsOnlyItsPartInside() throws Exception {
        ServiceHost.installLocationApp("com.example.maps", 10101);
        ServiceHost host = new ServiceHost(folder.newFolder(), null);
        // A 2 s session without a fix a day after the start; the daily log a day after its start
        // covers the last 24 h, which hold one second of it.
        host.advance(86_400_000L - 1000);
        host.run("request packageName=com.example.maps listenerId=L1 provider=gps interval=1000 quality=100 foreground=true uid=10101 pid=2001 requester=1 allowed=true permission=2\n"
                + "engine on\nadvance 2s\nengine off\nadvance 86399s");
        List<String> sent = host.callback.callsTo("sendLogToHqm");
        // reduce keeps the last ADLP call, the one a day after the session's start; get fails if
        // no ADLP call was sent.
        String adlp = sent.stream().filter(call -> call.contains("ADLP")).reduce((first, second) -> second).get();
        // The expected 1 is that single second inside the window, out of the session's 2 s.
        assertTrue(adlp, adlp.contains("\"INRT\":\"1\""));
    }

    /** The feature codes sent to HQM, in order. */
    private static String features(ServiceHost host) {
        // Each call's text begins with "sendLogToHqm(", which is 13 characters, so the code is
        // whatever lies between that prefix and the first comma.
        return host.callback.callsTo("sendLogToHqm").stream().map(call -> call.substring(13, call.indexOf(',')))
                .collect(Collectors.toList()).toString();
    }
}
