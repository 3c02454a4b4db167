/*
 * Stands up the monitor service under Robolectric and keeps it driveable from tests. The
 * constructor first prepares the shared device state: wall clock, location permissions, package
 * signature, the registered SCPM policy provider and ten minutes of uptime. It then creates and
 * binds the service, installs a recording callback and wires an EventScript to this host. The
 * script's clock is advance, which moves Robolectric's shared clock and then calls settle, so
 * queued messages on the main looper and the service's looper threads run before the next event.
 * Creation, connection report and boot broadcast each end with settle, so each step's posted work
 * runs before the next begins.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.location.LocationConstants.STATE_TYPE;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.gnss.GnssLocationManager;

import com.android.server.location.nsflp.EventScript;
import com.android.server.location.nsflp.RecordingLocationCallback;
import com.samsung.android.scpm.ScpmPolicyProvider;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The platform's part under Robolectric: starts NSMonitorService, binds it, hands it the
 * framework stand-in's callback, reports the connection and boot, and drives it with events.
 */
public final class ServiceHost {
    /**
     * Robolectric's application for this test; install reaches the same package manager through
     * RuntimeEnvironment, so static installs and this host share one package state.
     */
    public final Application context = RuntimeEnvironment.getApplication();
    public final NSMonitorService service;
    public final GnssLocationManager binder;
    public final RecordingLocationCallback callback;
    public final EventScript script;

    public ServiceHost(File utLogDir, File policyFile) throws Exception {
        // Any value of -Dlog, even an empty one, sends Android log output to stdout.
        if (System.getProperty("log") != null) {
            ShadowLog.stream = System.out;
        }
        // The wall clock reads today's date; Robolectric moves it with the clock of the events.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // The platform grants the system service the permissions its manifest asks for.
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PackageManager packageManager = context.getPackageManager();
        // getInternalMutablePackageInfo hands back the shadow's own record, so the signature set
        // below is what later package queries for this app report.
        PackageInfo own = shadowOf(packageManager).getInternalMutablePackageInfo(context.getPackageName());
        own.signatures = new Signature[] {new Signature("0a1b2c3d")};
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = ScpmPolicyProvider.AUTHORITY;
        providerInfo.packageName = "com.samsung.android.scpm";
        providerInfo.name = ScpmPolicyProvider.class.getName();
        // The provider must be known to the package manager for its authority to resolve, and
        // create(providerInfo) then attaches the instance under that same info.
        shadowOf(packageManager).addOrUpdateProvider(providerInfo);
        Robolectric.buildContentProvider(ScpmPolicyProvider.class).create(providerInfo);
        // With null, as StartAndBindTest passes, no policy file is set on the provider.
        if (policyFile != null) {
            ScpmPolicyProvider.setPolicyFile(policyFile);
        }

        // The device has been up for a while when the platform starts the service.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // create() runs onCreate on the test thread, and get() hands back the instance the tests
        // reach through this field.
        service = Robolectric.buildService(NSMonitorService.class).create().get();
        // The cast assumes onBind returns the GnssLocationManager binder; any other type throws
        // ClassCastException here.
        binder = (GnssLocationManager) service.onBind(new Intent());
        callback = new RecordingLocationCallback(utLogDir);
        binder.setCallback(callback);
        // this::advance makes each time step in the script move the shared Robolectric clock and
        // run due work before the next event.
        script = new EventScript(binder, context, callback, this::advance);
        // NMEA lines from the script go through the shadow LocationManager, stamped with the
        // current wall clock.
        script.nmeaSender = sentence -> shadowOf(context.getSystemService(android.location.LocationManager.class))
                .simulateNmeaMessage(sentence, System.currentTimeMillis());
        // Apps installed mid-script get version 1.0, unlike the 2.1 of installLocationApp, so the
        // two paths stay distinguishable in package data.
        script.packageInstaller = (name, uid) -> install(name, uid, "1.0");
        // Runs the work onCreate posted before the connection is reported.
        settle();
        binder.onStateUpdated(STATE_TYPE.MONITOR_SERVICE_CONNECTED, new Bundle());
        settle();
        // Boot comes only after the connection's posted work has run, and the last settle lets
        // boot handling finish before the constructor returns.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
    }

    /**
     * Installs an app that asks for fine location and has it granted, known by its uid; installed
     * before the start, the boot caches it.
     */
    public static void installLocationApp(String name, int uid) {
        install(name, uid, "2.1");
    }

    private static void install(String name, int uid, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = versionName;
        // requestedPermissions and requestedPermissionsFlags are parallel arrays: index 0 pairs
        // fine location with the granted flag.
        info.requestedPermissions = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.applicationInfo.targetSdkVersion = 33;
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).installPackage(info);
        // Maps the uid to the package name, so a lookup of the uid's name gives this package.
        shadowOf(packageManager).setNameForUid(uid, name);
    }

    /** Runs the events of a script, one per line (see EventScript). */
    public void run(String events) throws Exception {
        script.replay(new StringReader(events));
    }

    /** Moves the clock by ms and lets every looper run what is due. */
    public void advance(long ms) {
        // Zero or negative ms leaves the clock alone, since it can't move back, but due work still
        // runs.
        if (ms > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        }
        settle();
    }

    /** Lets every looper, the main one and the service's threads, run what is due now. */
    public void settle() {
        // A message run on one looper can post to another that was already visited in this round.
        // Three full passes let such hand-offs of a few hops finish, and longer chains wait for
        // the next settle.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper == Looper.getMainLooper()) {
                    // The main looper is idled in place, on the test thread.
                    shadowOf(looper).idle();
                } else {
                    // Other loopers belong to real threads, so their work is waited for rather
                    // than run here.
                    drain(looper);
                }
            }
        }
    }

    /**
     * Waits until a service thread has run the messages that are due, on its own thread, so that
     * an exception there reaches the service's crash handler as on a device. A thread that dies of
     * it is done.
     */
    private static void drain(Looper looper) {
        CountDownLatch done = new CountDownLatch(1);
        try {
            // A dead thread is skipped, and post returns false once the looper is quitting, so a
            // wait only starts behind a marker that can still run.
            if (!looper.getThread().isAlive() || !new Handler(looper).post(done::countDown)) {
                return;
            }
            // The marker runs only after every message queued before it; polling every 20 ms
            // instead of one blocking await ends the wait if the thread dies first.
            while (looper.getThread().isAlive() && !done.await(20, TimeUnit.MILLISECONDS)) {
                // keep waiting while the thread lives
            }
        } catch (IllegalStateException e) {
            // The thread has ended (quit, or died of an exception the crash handler took).
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public String dump() {
        // Settling first makes the dump reflect work that was posted but had not yet run.
        settle();
        StringWriter out = new StringWriter();
        service.dump(new FileDescriptor(), new PrintWriter(out), new String[0]);
        return out.toString();
    }
}
