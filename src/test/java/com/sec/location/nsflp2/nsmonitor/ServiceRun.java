/*
 * Runs a whole scenario and prints the outcome instead of asserting. It sets the device's chip,
 * properties and Play services package, then clears old UT logs and builds a ServiceHost with the
 * policy file. It then replays the events file and prints the dump, every callback call and the UT
 * log files with their sizes.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.SemSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the service under Robolectric, replays the events file given by -Devents
 * (examples/day.txt by default) with the policy file given by -Dpolicy and the GNSS chip given by
 * -Dchipset ("vendor,chip,version"), then prints the dump and
 * what the framework stand-in's callback received. Surefire's default run leaves it out:
 * mvn -q test -Dtest=ServiceRun -Devents=examples/day.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRun {
    @Test
    public void run() throws Exception {
        // Relative paths resolve against the test run's working directory; a missing events file
        // makes readAllBytes throw below.
        File events = new File(System.getProperty("events", "examples/day.txt"));
        File policy = new File(System.getProperty("policy", "examples/policy.txt"));
        // UT logs go to ut-logs under build.dir, target/ut-logs by default.
        File utLogs = new File(System.getProperty("build.dir", "target"), "ut-logs");
        // The GNSS chip the device reports: vendor, chip name, software version.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setGnssHardwareModelName(System.getProperty("chipset", "S.LSI,S5E9945,SW1.0"));
        // The device's properties and the Play services package it ships with.
        SemSystemProperties.set("ro.product.first_api_level", "34");
        SemSystemProperties.set("ro.boot.hw_rev", "REV1.0");
        SemSystemProperties.set("ro.csc.sales_code", "KOO");
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionName = "24.10.15";
        // All of this is in place before the host is built, so it already holds when the service's
        // onCreate runs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // Only files directly in the folder are removed, and the results are ignored; a missing
        // folder leaves listFiles null and nothing happens.
        deleteAll(utLogs);
        ServiceHost host = new ServiceHost(utLogs, policy);
        host.run(new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8));
        System.out.println(host.dump());
        System.out.println("== Framework callback received ==");
        host.callback.calls.forEach(System.out::println);
        System.out.println("== UT log files in " + utLogs + " ==");
        // listFiles gives null when the folder was never created, and then nothing is listed.
        File[] files = utLogs.listFiles();
        if (files != null) {
            for (File file : files) {
                System.out.println(file.getName() + " (" + file.length() + " bytes)");
            }
        }
    }

    private static void deleteAll(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
