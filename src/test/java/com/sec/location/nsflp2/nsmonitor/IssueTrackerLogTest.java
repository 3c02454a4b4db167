/*
 * Drives a ServiceHost with text commands and Robolectric shadows to check that the issue
 * tracker's on/off broadcast switches logging. While logging is on, simulated NMEA sentences, GPS
 * positions and a CP crash must land in files under a temporary folder, and the silent-log control
 * broadcast must go out once on and once off. The order of commands matters. The first broadcast
 * has no ONOFF extra and must leave logging off. The engine stops before the off broadcast, so the
 * buffered NMEA text is written out. A helper finds each written file by its name suffix.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 14: the issue tracker's on/off broadcast starts NMEA, position and crash logs and the silent log. */
@RunWith(RobolectricTestRunner.class)
public class IssueTrackerLogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void issueTrackerOnWritesUtLogsAndStartsTheSilentLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locationManager = shadowOf(app.getSystemService(LocationManager.class));
        // The model name is set before the ServiceHost is created, so it is already in place when
        // the host starts.
        locationManager.setGnssHardwareModelName("qcom,SM8550,1.0"); // the silent log is a Qualcomm feature
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        File logs = folder.newFolder();
        // The null second argument leaves out the policy file that PolicyDownloadTest passes here.
        ServiceHost host = new ServiceHost(logs, null);
        // The request's package is an entry of the map/navigation set as LocationPolicy keeps it.
        host.run("package added com.salab.issuetracker 10200\n"
                + "request packageName=Y29tLnNlYy5hbmRyb2lkLmFwcC5zaGVhbHRo listenerId=L1 provider=gps interval=1000 quality=100 foreground=true uid=10101 pid=2001 requester=1 allowed=true permission=2\n"
                + "broadcast com.sec.android.ISSUE_TRACKER_ONOFF\n" // no ONOFF extra: read as off
                + "engine on\n");
        // This is checked before ONOFF=true is sent, which proves the extra-less broadcast did not
        // turn logging on.
        assertFalse(host.dump().contains("[IT] On="));
        host.run("broadcast com.sec.android.ISSUE_TRACKER_ONOFF ONOFF=true\n");
        StringBuilder nmea = new StringBuilder();
        // Each sentence is 68 characters for i below 10 and 69 above, so 10*68 + 90*69 = 6890
        // characters in all, well past 5120.
        for (int i = 0; i < 100; i++) {
            String sentence = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,," + i + "*47\r\n";
            nmea.append(sentence);
            // The expected text is built in the same order as the sentences are delivered, so the
            // NMEA file must match it exactly.
            locationManager.simulateNmeaMessage(sentence, 0);
        }
        StringBuilder fixes = new StringBuilder();
        // Eleven positions one second apart; the position file must hold exactly eleven gps rows.
        for (int i = 0; i < 11; i++) {
            fixes.append("location gps 37.5665 126.978 8.0\nadvance 1s\n");
        }
        // The crash JSON keys Task, File, Line and Msg_ come back in the history file as task,
        // name, line and message, with "_duration=-1" added to the message.
        host.run(fixes + "state CP_CRASH message=s:{\"Task\":\"MGP_MC\",\"File\":\"gps.c\",\"Line\":\"120\",\"Msg_\":\"oops\"}\n"
                + "engine off\n"
                + "advance 11s\n"
                + "broadcast com.sec.android.ISSUE_TRACKER_ONOFF ONOFF=false\n");
        assertTrue(host.dump().contains("[IT] On="));

        String nmeaLog = read(logs, "_nmea_1.txt");
        assertEquals(nmea.toString(), nmeaLog); // over 5120 characters: written when the engine stops
        String positions = read(logs, "_pos.txt");
        // Splitting on the row pattern gives one more piece than there are matches, hence the
        // minus one.
        assertEquals(positions, 11, positions.split(",gps,37.5665,126.978,").length - 1);
        assertTrue(positions, positions.contains(",FIRST_FIX,1,37.5665,126.978,"));
        assertTrue(positions, positions.contains(",ENGINE_OFF,1,37.5665,126.978,"));
        String crashes = read(logs, "crash_history.txt");
        assertTrue(crashes, crashes.contains("\"task\":\"MGP_MC\",\"name\":\"gps.c\",\"line\":\"120\",\"message\":\"oops_duration=-1\"}"));

        // Keeps only the silent-log control broadcasts, as profile=ONOFF strings in the order they
        // were sent.
        List<String> silent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.salab.issuetracker.intent.CONTROL_SILENT_GPS_LOG".equals(intent.getAction())) {
                silent.add(intent.getStringExtra("profile") + "=" + intent.getBooleanExtra("ONOFF", false));
            }
        }
        assertEquals("[gps=true, gps=false]", silent.toString());
    }

    /**
     * Log file names carry a prefix, so a file is matched by its suffix and decoded as UTF-8. If
     * several files match, whichever listFiles returns first wins. If none matches, the
     * AssertionError lists the folder's contents.
     */
    private static String read(File dir, String suffix) throws Exception {
        for (File file : dir.listFiles()) {
            if (file.getName().endsWith(suffix)) {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("no " + suffix + " in " + java.util.Arrays.toString(dir.list()));
    }
}
