/*
 * Producers put commands into a LinkedBlockingQueue, and the worker threads started by process()
 * take them. The queue holds the backlog, and jobRunning holds the commands in progress, shared
 * with every worker. process() must be called before anything runs.
 */
package com.cyrarex.framework.queue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bounded queue served by workerNum QueueWorker threads. Slots are taken as commands come, so a
 * large maxLength costs nothing up front.
 */
public class QueueImpl implements Queue {

    private final int workerNum;
    private final int maxLength;
    private final BlockingQueue<QueueCommand> commands;
    /** Commands that this queue's workers are running now. */
    final AtomicInteger jobRunning = new AtomicInteger();

    /**
     * maxLength is the queue's capacity and must be positive, or the queue's constructor throws.
     */
    public QueueImpl(int workerNum, int maxLength) {
        this.workerNum = workerNum;
        this.maxLength = maxLength;
        this.commands = new LinkedBlockingQueue<QueueCommand>(maxLength);
    }

    /**
     * Blocks until a command comes; null when the waiting thread is interrupted.
     */
    @Override
    public QueueCommand take() {
        try {
            return commands.take();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * False when maxLength commands already wait.
     */
    @Override
    public boolean put(QueueCommand cmd) {
        // Never blocks; a full queue drops the command and the caller gets false.
        return commands.offer(cmd);
    }

    @Override
    public void process() {
        // Each call starts workerNum more threads, which all share this queue and counter.
        for (int i = 0; i < workerNum; i++) {
            new QueueWorker(this, jobRunning).start();
        }
    }

    @Override
    public int size() {
        return commands.size();
    }

    @Override
    public int remaining() {
        // maxLength minus size(), as the queue reports it.
        return commands.remainingCapacity();
    }

    @Override
    public int getWorkerNum() {
        return workerNum;
    }

    @Override
    public int getMaxLength() {
        return maxLength;
    }
}
