/*
 * Every figure is kept under the object's lock: addNano updates the totals, the latency peak and a
 * per-second counter, and the getters derive averages and rates from them. getRecentLatencyMicros
 * also moves its window, so it changes state.
 */
package com.cyrarex.framework.stats;

/**
 * Latency and throughput figures computed from the nanoseconds of each operation. Latencies are
 * reported in microseconds and times in milliseconds since the epoch.
 */
public class LatencyTracker {

    private final long startTime = System.currentTimeMillis();
    private long opCount;
    private long totalLatencyNanos;
    private long recentOpCount;
    private long recentLatencyNanos;
    /**
     * Largest single latency in microseconds; latencyPeakTime is when it was recorded.
     */
    private long latencyPeak;
    private long latencyPeakTime;
    /**
     * The epoch second that currentSecondOps counts for.
     */
    private long currentSecond;
    private long currentSecondOps;
    private long rpsPeak;
    private long rpsPeakTime;

    public synchronized void addNano(long nanoSec) {
        long now = System.currentTimeMillis();
        opCount++;
        totalLatencyNanos += nanoSec;
        // Integer division, so 1999 ns counts as 1 µs, and a tie with the peak keeps the older
        // time.
        if (nanoSec / 1000 > latencyPeak) {
            latencyPeak = nanoSec / 1000;
            latencyPeakTime = now;
        }
        // Buckets are calendar seconds: five calls at 10.9 s and five at 11.1 s make two seconds
        // of five, not one of ten.
        if (now / 1000 != currentSecond) {
            currentSecond = now / 1000;
            currentSecondOps = 0;
        }
        if (++currentSecondOps > rpsPeak) {
            rpsPeak = currentSecondOps;
            rpsPeakTime = now;
        }
    }

    public synchronized long getOpCount() {
        return opCount;
    }

    /** Average latency of all operations. */
    public synchronized double getAvgLatency() {
        // Three operations of 4500 ns in total give 1.5 µs; zero operations give 0.
        return opCount == 0 ? 0 : totalLatencyNanos / 1000.0 / opCount;
    }

    public synchronized long getTotalLatencyMicros() {
        return totalLatencyNanos / 1000;
    }

    /** Average latency of the operations since the previous call. */
    public synchronized double getRecentLatencyMicros() {
        // Each call starts the next window, so two callers split the operations between them.
        long ops = opCount - recentOpCount;
        long nanos = totalLatencyNanos - recentLatencyNanos;
        recentOpCount = opCount;
        recentLatencyNanos = totalLatencyNanos;
        return ops == 0 ? 0 : nanos / 1000.0 / ops;
    }

    public synchronized long getLatencyPeak() {
        return latencyPeak;
    }

    public synchronized long getLatencyPeakTime() {
        return latencyPeakTime;
    }

    /** Most operations seen within one second. */
    public synchronized long getRPSPeak() {
        return rpsPeak;
    }

    public synchronized long getRPSPeakTime() {
        return rpsPeakTime;
    }

    /** Operations per second since the tracker was made. */
    public synchronized long getTotalOpsPerSec() {
        // Whole seconds, at least 1, so during the first second opCount itself comes back. The
        // division drops fractions, so 25 operations in 10 seconds give 2.
        long seconds = Math.max(1, (System.currentTimeMillis() - startTime) / 1000);
        return opCount / seconds;
    }
}
