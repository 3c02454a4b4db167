/*
 * Sends a script of state updates, broadcasts and engine on/off through a ServiceHost, then checks
 * that each one left its mark in the dump. The GNSS model is set on the shadow LocationManager
 * before the host is created. Several checks depend on the order of the script. The screen goes
 * off before power save is enabled. Algorithm type 2 comes before type 1. The engine interval
 * update falls between engine on and engine off.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: the other state updates reach their managers and their dump sections. */
@RunWith(RobolectricTestRunner.class)
public class OtherStateUpdatesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void otherStateUpdatesFillTheirSections() throws Exception {
        // A Qualcomm chip: its CP crash reports are JSON (QcAssertValidator).
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setGnssHardwareModelName("qcom,SM8650,1.0");
        ServiceHost host = new ServiceHost(folder.newFolder(), null);
        // The lines are joined with newlines into one script and run in order, so a dropped line
        // must not stop the ones after it.
        host.run(String.join("\n",
                // A jammer message short of its five fields is dropped; the service goes on.
                "sentence $BDMSG,JAMMER_MSG,1/2,0",
                "state XTRA Supported=true",
                "state SEND_EXTRA_COMMAND command=delete_aiding_data packageName=com.example.maps",
                "state SEND_EXTRA_COMMAND command=force_xtra_injection packageName=com.example.nav",
                "state SEND_EXTRA_COMMAND command=unknown_command packageName=com.example.bad",
                "state MOCK_PROVIDER_CHANGED provider=gps packageName=com.example.mock enabled=true",
                "state SETTINGS_IGNORED_STATE_CHANGED packageName=com.example.emergency provider=gps ignored=true",
                "broadcast android.intent.action.SCREEN_OFF",
                "state LOCATION_POWER_SAVE_CHANGED enabled=true",
                "state DEVICE_IDLE_CHANGED idle=true",
                "state SUPPORT_ALGORITHM_TYPE type=2",
                "state SUPPORT_ALGORITHM_TYPE type=1",
                "advance 5m",
                "state MOTION_STATE_CHANGED activity=1 result=1 movement=2",
                "state NAVIGATING navigating=true operationMode=1 interval=1000",
                "engine on",
                "state UPDATE_GNSS_INTERVAL interval=2000",
                "advance 5s",
                "engine off",
                "state CP_CRASH message=s:{\"Task\":\"MGP_MC\",\"File\":\"mc.c\",\"Line\":\"7\",\"Msg_\":\"oops\"}",
                "state CP_CRASH message=s:{\"Task\":\"FOO\",\"File\":\"foo.c\",\"Line\":\"9\",\"Msg_\":\"other\"}"));
        String dump = host.dump();
        // XTRA: the first report with Supported marks the IZat service.
        assertTrue(dump, dump.contains("IZatService=true"));
        // Extra commands print 0-based; a command the code does not know is not recorded.
        assertTrue(dump, dump.contains("pkg=com.example.maps,cmd=0   ["));
        // force_xtra_injection prints as cmd=2, and delete_aiding_data as cmd=0.
        assertTrue(dump, dump.contains("pkg=com.example.nav,cmd=2"));
        assertFalse(dump, dump.contains("com.example.bad"));
        // The mock provider line is provider, enabled flag, package.
        assertTrue(dump, dump.contains("] gps,true,com.example.mock"));
        // The ignored-settings line is package, ignored flag, provider.
        assertTrue(dump, dump.contains("] com.example.emergency,true,gps"));
        // Location power save counts only with the screen off; the device went idle.
        assertTrue(dump, dump.contains("{psm=1,motion=0}"));
        assertTrue(dump, dump.contains("{doze=1,sta=0}"));
        // The new stop controller (type 2) took the stationary report; type 1 came too late.
        assertTrue(dump, dump.contains("Stationary=TRUE"));
        // Navigation mode 1 and the engine interval reached the GNSS session.
        assertTrue(dump, dump.contains("-INTERVAL.2000(+0ms)-"));
        // Operation mode 1 shows as [MS_BASED] with one session from the engine on/off pair.
        assertTrue(dump, dump.contains("[MS_BASED] Session=1"));
        // A CP crash of a known GNSS task is an assert record; an unknown, old one is not.
        assertTrue(dump, dump.contains("ADAD PKNM=UNKNOWN,CHIP_VENDOR=Qualcomm,FILE_NAME=mc.c,FILE_LINE=7,MESSAGE=oops_duration=-1"));
        // The FOO task crash leaves no trace at all in the dump.
        assertFalse(dump, dump.contains("foo.c"));
    }
}
