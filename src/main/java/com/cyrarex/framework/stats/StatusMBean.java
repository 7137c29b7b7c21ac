/*
 * Management interface for Status; under standard MBean rules each getter becomes a read-only JMX
 * attribute.
 */
package com.cyrarex.framework.stats;

public interface StatusMBean {

    public long getRPSPeak();

    public long getRPSPeakTime();

    public double getRecentLatencyMicros();

    /**
     * Average latency in micros for all calls
     */
    public double getAvgLatency();

    public long getLatencyPeak();

    public long getLatencyPeakTime();

    public long getTotalOpsPerSec();

    public long getTotalLatencyMicros();

    public long getOpCount();
}
