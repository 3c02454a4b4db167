/*
 * Replays location requests, pauses, resumes, foreground changes, data listeners and an
 * active-request sync through a ServiceHost, then checks dump sections 1 to 4. Between steps it
 * checks the binder's GPS-using uid list and the shared RequestDataHolder. Time moves only through
 * "advance" commands and host.advance, so every duration in the dump is a sum of those steps. The
 * sync is fed straight into the binder with the callback's active gps requests, and host.settle
 * runs before time moves on.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.LocationConstants.STATE_TYPE;

import app.control.RequestDataHolder;

import com.android.server.location.nsflp.ILocationRequestInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: location requests, pause and resume, foreground changes, data listeners, sync -> sections 1-4. */
@RunWith(RobolectricTestRunner.class)
public class LocationRequestsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Cuts from the first `from` to the first `to` after it; for example, "2. Running list" to "3.
     * " stops at the next heading. If either marker is missing, indexOf gives -1 and substring
     * throws, so a vanished heading fails the test loudly.
     */
    static String section(String dump, String from, String to) {
        return dump.substring(dump.indexOf(from), dump.indexOf(to, dump.indexOf(from)));
    }

    @Test
    public void requestsFillTheHistoryListsAndUsage() throws Exception {
        // Apps are installed before the host is built, so their packages and uids are known from
        // the first request.
        ServiceHost.installLocationApp("com.example.maps", 10101);
        ServiceHost.installLocationApp("com.example.walk", 10102);
        ServiceHost host = new ServiceHost(folder.newFolder(), null);
        // Shared uid, pid, allowed and permission tail for the com.example.maps request.
        String app = " uid=10101 pid=2001 allowed=true permission=2";
        host.run("request packageName=com.example.maps listenerId=L1 provider=gps interval=1000 quality=100 foreground=true" + app + "\n"
                + "request packageName=com.example.walk listenerId=L2 provider=network interval=5000 uid=10102 pid=2002 allowed=true permission=2\n"
                // Refused: a provider the service does not know.
                + "request packageName=com.example.walk listenerId=L3 provider=bogus interval=5000 uid=10102 allowed=true\n"
                + "advance 5s");
        // Only the foreground high-power request holds a uid in the list.
        assertEquals(Arrays.asList(10101), host.binder.getGPSUsingApps());

        // Pausing L1 empties the GPS-using list and moves it to the paused list with its APP_OPS
        // reason.
        host.run("state OP_CHANGED listenerid=L1 isAllowed=false reason=@PAUSED_BY.APP_OPS procState=2 hasLocationCapability=true permissionLevel=2");
        assertEquals(Collections.emptyList(), host.binder.getGPSUsingApps());
        String paused = section(host.dump(), "3. Paused list", "4. ");
        assertTrue(paused, paused.contains("com.example.maps[10101],L1,LMS,gps,quality=100,interval=1000,"));
        assertTrue(paused, paused.contains("paused by=APP_OPS),current status=FG"));

        // Resuming five seconds later puts uid 10101 back in the list.
        host.run("advance 5s\nstate OP_CHANGED listenerid=L1 isAllowed=true procState=2 hasLocationCapability=true permissionLevel=2");
        assertEquals(Arrays.asList(10101), host.binder.getGPSUsingApps());
        // The list also drops the uid once its request goes to the background, so it counts only
        // foreground, unpaused gps requests.
        host.run("advance 5s\nstate FOREGROUND_CHANGED uid=10101 foreground=false");
        assertEquals(Collections.emptyList(), host.binder.getGPSUsingApps());
        host.run("state ADD_DATA_LISTENER listenerType=@LISTENER_TYPE.MEASUREMENTS packageName=com.example.walk listenerid=M1 uid=10102 pid=2002 isAllowed=true permissionLevel=2\n"
                // A notice before the notification listener is connected is dropped.
                + "state NOTIFICATION_POSTED packageName=com.example.maps\n"
                + "state NOTIFICATION_LISTENER_CONNECTED\n"
                + "state NOTIFICATION_POSTED packageName=com.example.walk\n"
                + "state LOCATION_REMOVE packageName=com.example.walk listenerid=L2 requester=1 procState=2 hasLocationCapability=true\n"
                + "active packageName=com.example.sync listenerId=S1 provider=gps interval=2000 quality=100 foreground=true uid=10103 allowed=true permission=2\n"
                + "active packageName=com.example.bg listenerId=S2 provider=gps interval=2000 quality=100 foreground=false uid=10104 allowed=true permission=2");
        // The two "active" commands above filled the callback; this sync passes the gps ones,
        // including S1 and background S2, to the binder.
        host.binder.onStateUpdated(STATE_TYPE.ACTIVE_REQUEST_SYNC_FROM_LMS, host.callback.getActiveRequests("gps"));
        host.settle();
        host.advance(5000);
        // A restored background request has been in the background since the sync.
        host.run("state FOREGROUND_CHANGED uid=10104 foreground=true");
        // 5000 ms is exactly the host.advance(5000) between the sync and S2's move to the
        // foreground.
        assertEquals(Arrays.asList(5000L), ((List<ILocationRequestInfo>) RequestDataHolder.instance.activeRequests.get("gps")).stream()
                .filter(request -> request.getUid() == 10104).map(ILocationRequestInfo::getAccumulatedBackgroundDuration)
                .collect(Collectors.toList()));
        // Only com.example.walk is present: its notice came after the listener connected, while
        // the earlier com.example.maps notice was dropped.
        assertEquals(Collections.singleton("com.example.walk"), RequestDataHolder.instance.ignoredPackages);

        String dump = host.dump();
        assertFalse(dump.contains("bogus"));
        String history = section(dump, "1. Location History", "2. ");
        assertTrue(history, history.contains("- Paused by APP_OPS at "));
        assertTrue(history, history.contains("[LocationManager] gps resumed at "));
        assertTrue(history, history.contains("[MeasurementCallback] request at "));
        // L2 lived through the three five-second advances before its removal, so its duration is
        // 15000 ms, the same 15000 ms that the [NLP] usage shows.
        assertTrue(history, history.matches("(?s).*from com.example.walk\\(10102\\) interval=5000ms.*\n\\s+- Removed at .*duration=15000ms.*"));
        String running = section(dump, "2. Running list", "3. ");
        // L1 is running again but reports BG, from the foreground change at the end.
        assertTrue(running, running.matches("(?s).*com.example.maps\\[10101\\],L1,LMS,gps,.*resumed status=.*current status=BG\n.*"));
        assertTrue(running, running.contains("com.example.sync[10103],S1,LMS,gps,quality=100,interval=2000,"));
        assertTrue(running, running.contains("re-synced status="));
        assertTrue(running, running.contains("[measurement]\ncom.example.walk[10102],M1,"));
        assertFalse(running, running.contains(",L2,"));
        // L1 was resumed, so no paused request is left for any provider.
        assertTrue(dump, dump.contains("3. Paused list\n- No paused request for all providers\n"));
        String usage = section(dump, "4. Provider Usage History", "5. ");
        assertTrue(usage, usage.contains("[NLP]=1count,15000ms"));
        // The sync request's GPS time is the 5000 ms advanced after the sync.
        assertTrue(usage, usage.contains("- com.example.sync : [GPS]=1count,5000ms"));
        // The raw timeline of the high-power request: active FG, paused, active FG again, active BG.
        String raw = dump.substring(dump.lastIndexOf("[Application]"));
        assertTrue(raw, raw.matches("(?s).*\ncom.example.maps/A_\\w+,C_\\w+,A_\\w+,B_\\w+\n.*"));
    }
}
