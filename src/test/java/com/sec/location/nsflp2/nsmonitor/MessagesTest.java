/*
 * Feeds GMS listener commands and messages 201, 202, 203 and 300 through a ServiceHost, then
 * checks the location history, running list, settings, icon, proxy and XTRA parts of the dump.
 * Dead binders are triggered by calling binderDied on each receiver of the GMS manager taken from
 * ManagerRegistry. The test then shows that dead listeners stop counting toward the per-uid limit,
 * while a live flood of one uid gets it blocked. The final five-second advance lets the delayed
 * settings re-read record the mismatch.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.brimevia.model.LogCategory;

import com.google.android.gms.location.internal.GmsLocationManagerService;
import com.sec.location.nsflp2.manager.ManagerRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: messages 200-205 and 300 -> GMS requests and blocklist, settings, icon, proxies, XTRA. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void messagesFillGmsSettingIconAndProxyRecords() throws Exception {
        ServiceHost.installLocationApp("com.example.fit", 10201);
        ServiceHost.installLocationApp("com.example.spam", 10301);
        ServiceHost.installLocationApp("com.google.android.gms", 10050);
        ServiceHost.installLocationApp("com.example.churn", 10401);
        ServiceHost host = new ServiceHost(folder.newFolder(), null);
        // 20 listeners whose binders the platform reports dead no longer count: 20 new ones of the
        // same uid are served, and the uid is not blocked.
        host.run("repeat 20 gms D{i} uid=10401 pid=3004 priority=100");
        GmsLocationManagerService gms = (GmsLocationManagerService) ManagerRegistry.provider.getManager(host.context).getManager(LogCategory.GMS);
        for (Object receiver : GmsLocationManagerService.getReceivers(gms).values()) {
            ((GmsLocationManagerService.Receiver) receiver).binderDied();
        }
        // Forty listeners in all for uid 10401, but only twenty are alive, so the uid stays
        // unblocked.
        host.run("repeat 20 gms E{i} uid=10401 pid=3004 priority=100");
        // F1 is high accuracy and is removed after 5 s, which gives the 5000 ms duration checked
        // below. F2 has permission level 1 and shows as COARSE.
        host.run("gms F1 uid=10201 pid=3001 priority=100 interval=5000 procState=2 hasLocationCapability=true permissionLevel=2\n"
                + "gms F2 uid=10201 pid=3001 priority=102 interval=60000 permissionLevel=1\n"
                + "advance 5s\n"
                + "gms F1 uid=10201 pid=3001 remove=true\n"
                // The 30th listener of one uid blocks the uid and drops its requests.
                + "repeat 31 gms S{i} uid=10301 pid=3002 priority=100\n"
                + "message 201 name=location_mode value=s:0 uid=10201 pid=3001 throwable=throwable:off\n"
                // Refused: a location_mode change without the caller's stack.
                + "message 201 name=location_mode value=s:3 uid=10201 pid=3001\n"
                + "message 201 name=assisted_gps_enabled value=s:0 uid=10050 pid=3003\n"
                + "message 202 icon=true activeAppOpPackageName=com.example.fit activeAppOpUid=10201\n"
                + "advance 2s\n"
                + "message 202 icon=false\n"
                + "message 203 tag=network componentName=com.example.nlp/.Svc packageName=com.example.nlp connectionCount=2 disconnectionCount=1 connectedTime=600000L disconnectedTime=500000L\n"
                + "message 300 Supported=true\n"
                + "message 300 LastDownloadStatus=XTRA_STATS_DOWNLOAD_SUCCESS\n"
                // The settings are read again 5 s after the last change.
                + "advance 5s");
        String dump = host.dump();
        String history = dump.substring(dump.indexOf("1. Location History"), dump.indexOf("2. Running list"));
        assertTrue(history, history.matches("(?s).*PRIORITY_HIGH_ACCURACY request at \\S+ from com.example.fit\\(10201\\) interval=5000ms, perm=FINE, imp=fg, locCap=true"
                + " with \\w+ \\(Listener\\)\n\\s+- Removed at \\S+ \\(duration=5000ms.*"));
        // Of 31 com.example.spam listeners, the 30th blocks the uid, so only the first 29 reach
        // the history.
        assertEquals(29, history.split("from com.example.spam\\(10301\\)").length - 1);
        // 29 of the blocked uid and the 20 that died.
        assertEquals(49, history.split("binder_died").length - 1);
        String running = dump.substring(dump.indexOf("2. Running list"), dump.indexOf("3. Paused list"));
        // The running GMS_FUSED block lists the twenty E listeners, then F2; F1 was removed and
        // the spam requests were dropped.
        assertTrue(running, running.matches("(?s).*\\[GMS_FUSED\\]\n(com.example.churn[^\n]*\n){20}com.example.fit\\[10201\\],\\w+,GMS,GMS_FUSED,quality=102,interval=60000,[^\n]*perm=COARSE.*"));
        assertFalse(running, running.contains("spam"));
        assertTrue(dump, dump.contains("\n[GMS] 10301\n"));

        String settings = dump.substring(dump.indexOf("10. Setting History"), dump.indexOf("11. Location Icon History"));
        // location_mode 0 with a caller stack turns gps off; g=0 reflects that.
        assertTrue(settings, settings.contains("DISABLED {g=0,n=1,pkg=com.example.fit,val=-gps,src=SET_LOCATION_ENABLED}"));
        assertFalse(settings, settings.contains("val=+gps,src=SET_LOCATION_ENABLED"));
        // assisted_gps_enabled=0 from the GMS package removes network, and g=0 carries over from
        // the location_mode change.
        assertTrue(settings, settings.contains("DISABLED {g=0,n=0,pkg=com.google.android.gms,val=-network,src=ASSISTED_GPS_CHANGED}"));
        // The framework still reports location on, so the re-read records the mismatch.
        assertTrue(settings, settings.contains("ENABLED {g=1,n=1,pkg=N/A,val=+gps,+network,src=MISMATCH}"));
        // Message 202 with icon=true records the active app op package; icon=false closes the
        // entry.
        assertTrue(dump, dump.matches("(?s).*\n11. Location Icon History\n\\[\\S+\\] ENABLED by com.example.fit\\(10201\\)   \\[\\S+\\] DISABLED   \n.*"));
        assertTrue(dump, dump.matches("(?s).*\n\\[ICON\\] DISABLED at \\S+ \\(5000ms\\) / LastUsed=com.example.fit\\[10201\\]_.*"));
        // Counts and times from message 203 appear under [PROXY] for the network tag.
        assertTrue(dump, dump.contains("[PROXY]\n - network (connected) : com.example.nlp/.Svc, com.example.nlp(Prev=null, null) Connection=2("));
        // Message 300 with Supported=true marks the IZat service.
        assertTrue(dump, dump.contains("IZatService=true"));
        // The successful XTRA download leaves a session entry, so "No history" must not appear.
        assertFalse(dump, dump.contains("[Session-IZAT_XTRA]\nNo history"));
    }
}
