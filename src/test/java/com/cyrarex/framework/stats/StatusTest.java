/*
 * Checks that Status registers itself as an MBean on the platform server under the name it is
 * given. It also checks that samples added with addNano come back as JMX attributes in
 * microseconds: count, average, total, peak, rates, and an average reset by each read.
 */
package com.cyrarex.framework.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class StatusTest {

    @Test
    public void latencyStatisticsAreReadThroughJmx() throws Exception {
        // The constructor alone registers the bean; isRegistered below confirms it.
        Status status = new Status("com.cyrarex.test:type=Status,name=status_test");
        // Samples are nanoseconds: 2,000,000, 4,000,000 and 6,000,000 ns are 2000, 4000 and 6000
        // µs, giving an average of 4000, a total of 12000 and a peak of 6000.
        status.addNano(2000000);
        status.addNano(4000000);
        status.addNano(6000000);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.cyrarex.test:type=Status,name=status_test");
        assertTrue(mbs.isRegistered(name));
        assertEquals(3L, mbs.getAttribute(name, "OpCount"));
        assertEquals(4000.0, (Double) mbs.getAttribute(name, "AvgLatency"), 0.001);
        assertEquals(12000L, mbs.getAttribute(name, "TotalLatencyMicros"));
        assertEquals(6000L, mbs.getAttribute(name, "LatencyPeak"));
        assertTrue((Long) mbs.getAttribute(name, "LatencyPeakTime") > 0);
        // Three operations within this test make each rate at least 1.
        assertTrue((Long) mbs.getAttribute(name, "RPSPeak") >= 1);
        assertTrue((Long) mbs.getAttribute(name, "TotalOpsPerSec") >= 1);
        // the recent average covers only what came since the last read
        assertEquals(4000.0, (Double) mbs.getAttribute(name, "RecentLatencyMicros"), 0.001);
        status.addNano(1000000);
        // Only the 1,000,000 ns sample added after the previous read counts, so the average is
        // 1000 µs.
        assertEquals(1000.0, (Double) mbs.getAttribute(name, "RecentLatencyMicros"), 0.001);
    }
}
