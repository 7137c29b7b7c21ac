/*
 * Runs as one of its queue's threads and shares jobRunning with the queue, so the running count
 * covers all workers.
 */
package com.cyrarex.framework.queue;

import com.cyrarex.framework.common.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Takes commands from its queue and runs them one after another; a command that throws is logged
 * and the worker goes on.
 */
public class QueueWorker extends Thread {

    static final Logger _logger = LogUtil.getLogger(QueueWorker.class);
    private final Queue queue;
    /** Commands of this worker's queue running now. */
    private final AtomicInteger jobRunning;

    public QueueWorker(Queue queue, AtomicInteger jobRunning) {
        this.queue = queue;
        this.jobRunning = jobRunning;
    }

    @Override
    public void run() {
        // An interrupt during take() comes back as null with the flag set again, so continue
        // reaches this check and the thread ends.
        while (!isInterrupted()) {
            QueueCommand cmd = queue.take();
            if (cmd == null) {
                continue;
            }
            // Counted only around execute(), so a worker waiting in take() does not count.
            jobRunning.incrementAndGet();
            try {
                cmd.execute();
            } catch (Exception ex) {
                _logger.error(LogUtil.stackTrace(ex));
            } finally {
                jobRunning.decrementAndGet();
            }
        }
    }
}
