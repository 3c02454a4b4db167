/*
 * Wires a GnssEngineManager to a LocationManagerController whose callback records every call. It
 * then drives MotionStopController and NewStopController with activity reports, battery changes
 * and intervals. Each test checks gpsStopped after every step. At the end it checks the exact
 * sequence of setMotionPowerSaveMode calls: one true per stop and one false per restart.
 */
package gnss.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import app.brimevia.model.StatusSingleton;

import com.android.server.location.nsflp.RecordingLocationCallback;
import com.sec.location.nsflp2.manager.GnssEngineManager;

import gps.utlog.LocationManagerController;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** When the stop controllers stop GNSS for a stationary device, and when they refuse or restart it. */
@RunWith(RobolectricTestRunner.class)
public class StopControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private RecordingLocationCallback callback;
    private LocationManagerController devices;
    private GnssEngineManager engine;

    @Before
    public void setUp() throws Exception {
        // A fresh recording callback per test keeps the call lists of the two tests apart.
        callback = new RecordingLocationCallback(folder.newFolder());
        devices = new LocationManagerController(context);
        // The controllers reach the framework through devices, so their power-save calls land in
        // this recorder.
        devices.callback = callback;
        engine = new GnssEngineManager(context, devices, Looper.getMainLooper());
        engine.setAllServiceManagerMap(new HashMap<>());
    }

    /**
     * Booleans go in with putBoolean and anything else is cast to Integer, so another type throws
     * ClassCastException.
     */
    private static Bundle extras(String key, Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else {
            bundle.putInt(key, (Integer) value);
        }
        return bundle;
    }

    private String saveModeCalls() {
        return callback.callsTo("setMotionPowerSaveMode").toString();
    }

    @Test
    public void motionControllerStopsOnlyWhileMonitoringUnpluggedAtAnAllowedInterval() {
        MotionStopController controller = new MotionStopController(context, engine.defaultEngine, devices, engine);
        // 1000 ms is within the 3000 ms limit that checkGpsStop tests later.
        controller.interval = 1000;
        // Stationary but not monitoring: refused, nothing could restart GNSS later.
        controller.onActivity(1000, extras("stationary", true));
        assertFalse(controller.gpsStopped);
        controller.startMonitor(5, 2000);
        controller.onActivity(3000, extras("stationary", true));
        assertTrue(controller.gpsStopped);
        // stationaryTime records the time of the accepted report.
        assertEquals(3000, controller.stationaryTime);
        // On power the stop is withdrawn, and a stationary report is refused while plugged.
        engine.currentEngine = controller;
        // 1 is plugged in, and the stop is withdrawn at once.
        engine.onBatteryStateChanged(4000, 1);
        assertFalse(controller.gpsStopped);
        controller.onActivity(5000, extras("stationary", true));
        assertFalse(controller.gpsStopped);
        // Back at 0, the stop returns without a new stationary report.
        engine.onBatteryStateChanged(6000, 0);
        assertTrue(controller.gpsStopped);
        // A request interval above 3000 ms restarts GNSS.
        controller.interval = 5000;
        // 5000 is above 3000 ms, so the check restarts GNSS.
        controller.checkGpsStop(7000);
        assertFalse(controller.gpsStopped);
        // Two stops and two restarts, in order; the refused reports made no calls.
        assertEquals("[setMotionPowerSaveMode(true), setMotionPowerSaveMode(false), "
                + "setMotionPowerSaveMode(true), setMotionPowerSaveMode(false)]", saveModeCalls());
    }

    @Test
    public void newControllerWaitsForTheEngineToRunLongEnough() {
        long fix = 1_000_000L;
        // The base time is set as bootCompleteTime, and the report times below are offsets from
        // it.
        StatusSingleton.INSTANCE.bootCompleteTime = fix;
        NewStopController controller = new NewStopController(context, engine.defaultEngine, devices, engine);
        controller.interval = 1000;
        // The engine turns on 100 s after the base, which starts monitoring.
        controller.onEngineStateChanged(true, fix + 100_000, 1000);
        assertTrue(controller.monitoring);
        Bundle stationary = extras("activity", 1);
        stationary.putInt("result", 1);
        stationary.putInt("movement", 2);
        // A stationary report within 180 s of the last fix is deferred: the state stays unknown.
        controller.onActivity(fix + 150_000, stationary);
        // 150 s after the base is still inside 180 s, so the report is held and the state stays 3.
        assertEquals(3, controller.stationaryState);
        // Accepted later, but the engine has run only 100 s of the 180 s needed.
        controller.onActivity(fix + 200_000, stationary);
        assertEquals(1, controller.stationaryState);
        // At base + 200 s the report is accepted, but the engine has run 200 − 100 = 100 s, short
        // of 180.
        assertFalse(controller.gpsStopped);
        controller.onActivity(fix + 290_000, stationary);
        // At base + 290 s the engine has run 190 s, past 180, so GNSS stops.
        assertTrue(controller.gpsStopped);
        // A movement report restarts GNSS.
        Bundle moved = extras("activity", 3);
        moved.putInt("result", 1);
        controller.onActivity(fix + 300_000, moved);
        assertFalse(controller.gpsStopped);
        // One stop and one restart; the held and early reports made no calls.
        assertEquals("[setMotionPowerSaveMode(true), setMotionPowerSaveMode(false)]", saveModeCalls());
    }
}
