/*
 * Sends the TEST_NSFLP broadcast, which makes the service's worker thread throw. The test then
 * checks that the crash is counted in the dump, passed once to notifyCrash, sent through
 * sendLogToHqm as an NSAD record, and printed as an NSFLP assert.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: an uncaught exception on the service's worker thread is recorded and reported. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uncaughtExceptionIsRecordedAndNotified() throws Exception {
        ServiceHost host = new ServiceHost(folder.newFolder(), null);
        host.run("broadcast com.samsung.intent.action.TEST_NSFLP");
        // The crash is handled on the dying thread itself: wait for it to end.
        host.service.workerThread.join(10_000);
        // If the thread is still alive after 10 s, the test fails here rather than racing the
        // handler in the checks below.
        assertFalse(host.service.workerThread.isAlive());
        // The refresh is not implemented: it throws on the worker thread, whose handler tells the
        // framework, records the crash as an NSFLP assert and reports it to HQM.
        assertEquals(1, host.callback.callsTo("notifyCrash").size());
        String sent = host.callback.callsTo("sendLogToHqm").toString();
        assertTrue(sent, sent.contains("sendLogToHqm(NSAD, , \"CATEGORY\":\"F\""));
        String dump = host.dump();
        assertTrue(dump, dump.contains("[CRASH] Count=1 /"));
        // CHIP_VENDOR is Unknown because this test sets no GNSS hardware model name. FILE_NAME and
        // FILE_LINE name the throwing frame in RefreshRunnable.run, so the expected position must
        // follow any edit that moves that throw.
        assertTrue(dump, dump.contains("[NSFLP]\nCATEGORY=F,CHIP_VENDOR=Unknown,FILE_NAME=com.sec.location.nsflp2.manager.RefreshRunnable,"
                + "FILE_LINE=run(13),MESSAGE=common.NotImplementedException: An operation is not implemented."));
    }
}
