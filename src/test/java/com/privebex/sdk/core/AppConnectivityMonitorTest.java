/*
 * Checks that stopping and at once restarting AppConnectivityMonitor while its probe loop is
 * mid-cycle leaves a single probe thread. Probe threads are found by the name chsdk-conn-probe,
 * and threads that were alive before this monitor was built are excluded from the count.
 */
package com.privebex.sdk.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The probe loop behind the connectivity status (J15). */
@RunWith(RobolectricTestRunner.class)
public class AppConnectivityMonitorTest {

    @Test
    public void stopThenStartLeavesOneProbeLoop() throws Exception {
        // Probe threads that already exist before this monitor is built, so leftovers from other
        // tests are not counted.
        Set<Thread> earlier = probeLoops(Set.of());
        AppConnectivityMonitor monitor = new AppConnectivityMonitor("", "gp-01");
        CountDownLatch firstCycle = new CountDownLatch(1);
        monitor.setSink(snapshot -> firstCycle.countDown());
        monitor.start();
        // The await result is not checked, so after 10 seconds without a snapshot the test just
        // goes on.
        firstCycle.await(10, TimeUnit.SECONDS);
        // The first loop is inside its cycle when the monitor is stopped and at once started again.
        monitor.stop();
        monitor.start();
        long deadline = System.currentTimeMillis() + 5_000L;
        // The old loop may need time to see the stop and exit, so this polls every 50 ms for up to
        // 5 seconds; if two loops remain after that, the assert below fails.
        while (probeLoops(earlier).size() > 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(1, probeLoops(earlier).size());
        monitor.stop();
    }

    private static Set<Thread> probeLoops(Set<Thread> except) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> "chsdk-conn-probe".equals(thread.getName()) && !except.contains(thread))
                .collect(Collectors.toSet());
    }
}
