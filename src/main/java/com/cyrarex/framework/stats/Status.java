/*
 * Publishes latency and throughput figures over JMX: the constructor registers the instance on the
 * platform MBean server under the given name, addNano feeds each operation's duration into a
 * private LatencyTracker, and each getter reads from that tracker.
 */
package com.cyrarex.framework.stats;

import com.cyrarex.framework.common.LogUtil;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Standard MBean naming: implementing StatusMBean makes its getters the attributes JMX shows.
 */
public class Status implements StatusMBean {

    private static Logger logger = LogUtil.getLogger(Status.class);
    /**
     * One tracker per instance, so two Status objects keep separate figures.
     */
    private final LatencyTracker stats = new LatencyTracker();

    public Status(String mbeanName) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            // A malformed or already registered name is only logged, leaving an object that still
            // records timings but is not visible over JMX.
            mbs.registerMBean(this, new ObjectName(mbeanName));
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    /**
     * Class monitor add nanoseconds per operation
     *
     * @param nanoSec
     */
    public void addNano(long nanoSec) {
        stats.addNano(nanoSec);
    }

    @Override
    public double getAvgLatency() {
        return stats.getAvgLatency();
    }

    @Override
    public long getLatencyPeak() {
        return stats.getLatencyPeak();
    }

    @Override
    public long getLatencyPeakTime() {
        return stats.getLatencyPeakTime();
    }

    @Override
    public long getOpCount() {
        return stats.getOpCount();
    }

    @Override
    public long getRPSPeak() {
        return stats.getRPSPeak();
    }

    @Override
    public long getRPSPeakTime() {
        return stats.getRPSPeakTime();
    }

    @Override
    public double getRecentLatencyMicros() {
        return stats.getRecentLatencyMicros();
    }

    @Override
    public long getTotalLatencyMicros() {
        return stats.getTotalLatencyMicros();
    }

    @Override
    public long getTotalOpsPerSec() {
        return stats.getTotalOpsPerSec();
    }
}
