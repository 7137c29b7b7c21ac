package com.cyrarex.framework.queue;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.cliffc.high_scale_lib.NonBlockingHashMap;

public class QueueManager {
    private static Map<String, QueueManager> instances = new NonBlockingHashMap();
    private Queue queue;
    public static AtomicInteger jobs = new AtomicInteger();
    
    public static QueueManager getInstance(String name) {
        // The fast path reads without locking, and creation takes the class lock, so each name
        // maps to one instance.
        QueueManager instance = instances.get(name);
        if (instance == null) {
            synchronized (QueueManager.class) {
                // another thread may have created it while we waited for the lock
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
     * Must run before the other instance methods, which use the queue directly, and each call
     * replaces it.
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
        queue.put(cmd);
    }
    
    public boolean hasJobRunning() {
        return (queue.size() > 0 || QueueWorker.jobRunning.get() > 0);
    }
}
