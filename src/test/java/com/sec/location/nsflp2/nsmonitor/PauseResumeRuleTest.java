/*
 * Drives GMS, LMS and measurement-listener requests of one uid through OP_CHANGED,
 * UPDATE_DATA_LISTENER and PERMISSIONS_CHANGED. It then reads the running and paused lists and
 * counts history lines to check that each real change is recorded once. The uidstate command comes
 * first, so the GMS request carries fg status and location capability. The GMS listener id is made
 * by the service, so it is read back from RequestDataHolder before the commands that name it.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.control.RequestDataHolder;

import com.android.server.location.nsflp.ILocationRequestInfo;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pause and resume rules: OP_CHANGED and UPDATE_DATA_LISTENER move a request between the
 * running and paused lists only when its state changes; a request that arrives not allowed starts
 * paused; a permission change rechecks only GMS requests and resumes one that app ops allow.
 */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeRuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The pattern is quoted so text like "[" matches literally. With limit -1, trailing empty
     * pieces are kept: count("a,b,", ",") splits into "a", "b", "" and gives 2, where the default
     * limit would give 1.
     */
    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void requestsMoveBetweenRunningAndPausedOnlyOnAChange() throws Exception {
        ServiceHost.installLocationApp("com.example.fit", 10201);
        ServiceHost host = new ServiceHost(folder.newFolder(), null);
        String app = " packageName=com.example.fit uid=10201 pid=3001 permission=2";
        host.run("uidstate 10201 procState=2 hasLocationCapability=true permissionLevel=2\n"
                + "gms HI uid=10201 pid=3001 priority=100 interval=1000 permissionLevel=2\n"
                + "request listenerId=L1 provider=gps interval=1000 quality=100 allowed=true" + app + "\n"
                + "request listenerId=L2 provider=network interval=9000 quality=102 allowed=false" + app + "\n"
                + "state ADD_DATA_LISTENER listenerType=@LISTENER_TYPE.MEASUREMENTS packageName=com.example.fit listenerid=M1 uid=10201 isAllowed=true");
        // L2 arrives with allowed=false, so it starts in the paused list.
        assertTrue(host.dump().contains("3. Paused list\n[network]\ncom.example.fit[10201],L2,LMS,network,"));
        List<ILocationRequestInfo> gms = RequestDataHolder.instance.getRequestList("GMS_FUSED");
        String gmsId = gms.get(0).getListenerId();
        // The id is prefixed s: so it is passed as a string. L1 is paused twice with the same
        // reason, and only the first pause counts.
        host.run("advance 1s\nstate OP_CHANGED listenerid=s:" + gmsId + " isAllowed=false reason=@PAUSED_BY.BACKGROUND\n"
                + "state OP_CHANGED listenerid=L1 isAllowed=false reason=@PAUSED_BY.FOREGROUND\n"
                + "state OP_CHANGED listenerid=L1 isAllowed=false reason=@PAUSED_BY.FOREGROUND\n"
                + "state OP_CHANGED listenerid=L2 isAllowed=true\n"
                + "state UPDATE_DATA_LISTENER listenerType=@LISTENER_TYPE.MEASUREMENTS listenerid=M1 isActive=false\n"
                + "advance 1s\n"
                // App ops allow the GMS request, so the first recheck resumes it and the second
                // finds no change; the LMS request stays paused.
                + "state PERMISSIONS_CHANGED uid=10201\n"
                + "state PERMISSIONS_CHANGED uid=10201");
        String dump = host.dump();
        String running = dump.substring(dump.indexOf("2. Running list"), dump.indexOf("3. Paused list"));
        String paused = dump.substring(dump.indexOf("3. Paused list"), dump.indexOf("4. "));
        // The PERMISSIONS_CHANGED recheck resumed the GMS request with the fg status and FINE
        // permission from uidstate.
        assertTrue(running, running.matches("(?s).*,GMS,GMS_FUSED,quality=100,[^\n]*resumed status=\\([^\n]*perm=FINE,imp=fg,locCap=true\\).*"));
        assertTrue(running, running.matches("(?s).*,L2,LMS,network,[^\n]*resumed status=.*"));
        // The repeated OP_CHANGED did not change L1's reason or its place.
        assertTrue(paused, paused.matches("(?s).*,L1,LMS,gps,[^\n]*paused by=FOREGROUND.*"));
        assertTrue(paused, paused.contains("[measurement]\ncom.example.fit[10201],M1,"));
        String history = dump.substring(dump.indexOf("1. Location History"), dump.indexOf("2. Running list"));
        // The GMS request by OP_CHANGED, and M1, whose data listener update names BACKGROUND.
        assertEquals(history, 2, count(history, "Paused by BACKGROUND"));
        assertEquals(history, 1, count(history, "Paused by FOREGROUND"));
        // Two rechecks but one resume, because the second finds the request already running.
        assertEquals(history, 1, count(history, "PRIORITY_HIGH_ACCURACY resumed"));
    }
}
