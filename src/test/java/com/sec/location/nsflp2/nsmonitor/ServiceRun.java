package com.sec.location.nsflp2.nsmonitor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the service under Robolectric, replays the events file given by -Devents
 * (examples/day.txt by default) with the policy file given by -Dpolicy, then prints the dump and
 * what the framework stand-in's callback received. Surefire's default run leaves it out:
 * mvn -q test -Dtest=ServiceRun -Devents=examples/day.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRun {
    @Test
    public void run() throws Exception {
        File events = new File(System.getProperty("events", "examples/day.txt"));
        File policy = new File(System.getProperty("policy", "examples/policy.txt"));
        File utLogs = new File("target/ut-logs");
        ServiceHost host = new ServiceHost(utLogs, policy);
        host.run(new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8));
        System.out.println(host.dump());
        System.out.println("== Framework callback received ==");
        host.callback.calls.forEach(System.out::println);
        System.out.println("== UT log files in " + utLogs + " ==");
        File[] files = utLogs.listFiles();
        if (files != null) {
            for (File file : files) {
                System.out.println(file.getName() + " (" + file.length() + " bytes)");
            }
        }
    }
}
