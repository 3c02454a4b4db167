/*
 * Checks that a started and bound service built a manager for every LogCategory. It checks that
 * the connection report led to one getActiveRequests call and one allow list update on the
 * callback, and that the dump carries a BINDING time.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.brimevia.model.LogCategory;

import com.sec.location.nsflp2.manager.ManagerRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1 and 2: the start builds every manager and the timers; the bind hands the callback on. */
@RunWith(RobolectricTestRunner.class)
public class StartAndBindTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startBuildsEveryManagerAndBindHandsTheCallbackToThem() throws Exception {
        // A null policy file leaves the policy provider without one.
        ServiceHost host = new ServiceHost(folder.newFolder(), null);

        ManagerRegistry registry = ManagerRegistry.provider.getManager(host.context);
        // Iterates the enum itself, so every category it holds is checked without naming any.
        for (LogCategory category : LogCategory.values()) {
            assertTrue(category + " built", registry.getManager(category) != null);
        }
        // The connection fan-out reached RequestManager, which asked the framework's callback
        // for the requests it already holds, and DataManager, which synced the allow list.
        assertEquals(1, host.callback.callsTo("getActiveRequests").size());
        assertEquals("[updateBackgroundThrottlingAllowlist([com.example.navigation])]",
                host.callback.callsTo("updateBackgroundThrottlingAllowlist").toString());
        // The bind time, as the other times of the NS-FLP info.
        String dump = host.dump();
        // (?s) lets .* span lines, and the middle demands one whole line: [BINDING], a space, two
        // digits, a dash, two digits, a dot, then hh:mm:ss and three millisecond digits.
        assertTrue(dump, dump.matches("(?s).*\n\\[BINDING\\] \\d\\d-\\d\\d\\.\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\n.*"));
    }
}
