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
    /** Commands running now, over every queue. */
    public static AtomicInteger jobRunning = new AtomicInteger();
    private final Queue queue;

    public QueueWorker(Queue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            QueueCommand cmd = queue.take();
            if (cmd == null) {
                continue;
            }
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
