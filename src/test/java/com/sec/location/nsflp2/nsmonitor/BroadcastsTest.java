/*
 * Plays one script of broadcasts, engine changes and package events through ServiceHost. It then
 * inspects three places: PackageInfoManager's version map, the dump text, and state held on the
 * stop controller and StatusSingleton.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.brimevia.model.LogCategory;
import app.brimevia.model.StatusSingleton;

import com.sec.location.nsflp2.manager.GnssEngineManager;
import com.sec.location.nsflp2.manager.ManagerRegistry;
import com.sec.location.nsflp2.manager.PackageInfoManager;

import gnss.motion.StopController;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the broadcasts and package changes reach the managers' records. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void broadcastsAndPackageChangesReachTheManagers() throws Exception {
        ServiceHost host = new ServiceHost(folder.newFolder(), null);
        // The managers come from the registry for the host's context, so they are the same
        // instances the script drove.
        ManagerRegistry registry = ManagerRegistry.provider.getManager(host.context);
        PackageInfoManager packages = (PackageInfoManager) registry.getManager(LogCategory.PACKAGE);
        host.run(String.join("\n",
                "engine on",
                "broadcast com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT sec_plug_type=1",
                "broadcast android.intent.action.SCREEN_OFF",
                "broadcast android.app.action.ENTER_CAR_MODE",
                "advance 5m",
                "broadcast android.app.action.EXIT_CAR_MODE",
                "broadcast android.intent.action.SCREEN_ON",
                "broadcast com.samsung.intent.action.GNSS_STOP_CONTROLLER_DISABLE",
                "broadcast android.intent.action.USER_SWITCHED android.intent.extra.user_handle=10",
                // The boot is already complete: a lazy boot afterwards changes nothing.
                "broadcast com.samsung.intent.action.LAZY_BOOT_COMPLETE",
                "package added com.example.maps 10101",
                "package added com.example.fitness 10102",
                "engine off"));
        // An added package's version is in packageVersions as soon as the script ends.
        assertEquals("1.0", packages.packageVersions.get("com.example.maps"));
        // Removal runs separately so the map can be checked after the add and again after the
        // removal. The removed package's key goes away, not just its value.
        host.run("package removed com.example.fitness 10102");
        assertFalse(packages.packageVersions.containsKey("com.example.fitness"));

        String dump = host.dump();
        // Car mode goes to the device manager's history and, as the UI mode, into the session;
        // the screen turning on is a session state change too. The history is stamped with the
        // wall clock, which the events move: the 5 minutes lie between the two.
        Matcher carMode = Pattern.compile("Car Mode History\n\\[([^]]*)\\] ENABLED    \\[([^]]*)\\] DISABLED\n").matcher(dump);
        assertTrue(dump, carMode.find());
        // The stamps have no year and both parse with the same pattern and zone, so their
        // difference is exactly the scripted 5 minutes, 300000 ms.
        SimpleDateFormat stamp = new SimpleDateFormat("MM-dd.HH:mm:ss.SSS", Locale.US);
        assertEquals(300_000L, stamp.parse(carMode.group(2)).getTime() - stamp.parse(carMode.group(1)).getTime());
        // Offsets count from the start of the session opened by engine on: car mode came at once,
        // and the screen turned on 5 minutes later.
        assertTrue(dump, dump.contains("-UI_MODE.CAR(+0ms)-SCREEN.ON(+300000ms)-"));
        assertTrue(dump, dump.contains("[INIT] BootComplete=true / LazyBoot=false"));
        // currentEngine is read after engine off, so the plug and disable flags set by the
        // broadcasts must still be on the controller.
        StopController controller = ((GnssEngineManager) registry.getManager(LogCategory.GNSS_ENGINE)).currentEngine;
        assertTrue("plugged by the battery event", controller.plugged);
        assertTrue("stop controller disabled", controller.disableController);
        // The user_handle extra of USER_SWITCHED, 10, lands on the shared StatusSingleton rather
        // than on a manager.
        assertEquals(10, StatusSingleton.INSTANCE.userId);
    }
}
