package com.cyrarex.framework.queue;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.cliffc.high_scale_lib.NonBlockingHashMap;

public class QueueManager {

    /**
     * Concurrent map, so the lock-free get in getInstance does not need synchronization.
     */
    private static Map<String, QueueManager> instances = new NonBlockingHashMap<String, QueueManager>();
    private QueueImpl queue;
    public static AtomicInteger jobs = new AtomicInteger();

    public static QueueManager getInstance(String name) {
        QueueManager instance = instances.get(name);
        if (instance == null) {
            // The lock and second get ensure one manager per name even when threads race on the
            // first call.
            synchronized (QueueManager.class) {
                instance = instances.get(name);
                if (instance == null) {
                    instance = new QueueManager();
                    instances.put(name, instance);
                }
            }
        }
        return instance;
    }

    /**
     * Must be called before any other method, or queue is null. Calling it again replaces the
     * queue.
     */
    public void init(int workerNum, int maxLength) {
        queue = new QueueImpl(workerNum, maxLength);
    }

    public void process() {
        queue.process();
    }

    public int size() {
        return queue.size();
    }

    public int remaining() {
        return queue.remaining();
    }

    public void put(QueueCommand cmd) {
        // The boolean returned by Queue.put is discarded here.
        queue.put(cmd);
    }

    /**
     * Counts only this manager's queue: its waiting commands and those its workers are running.
     */
    public boolean hasJobRunning() {
        // Return true if there are still jobs in waiting queue or running by workers
        return (queue.size() > 0) || (queue.jobRunning.get() > 0);
    }
}
