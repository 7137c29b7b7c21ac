/*
 * Consumes the Kafka topic named by the instance's function and runs each message, read as a
 * JobEnt, through a configured AbstractJobQueueFunction subclass. The constructor builds the
 * consumer config and fills a pool of workerCount runnables. start opens "partitions" streams, and
 * a ConsumerRunner on a fixed thread pool drains each one. A runner takes a free runnable from the
 * pool, blocking while all are busy. It gives that runnable the message and runs it on a new
 * thread, and the runnable puts itself back when done, so at most workerCount jobs run at once.
 * stop waits for every runnable to return, then shuts down the consumer and the executor.
 */
package com.cyrarex.framework.jobqueue.kafka;

import com.cyrarex.framework.common.Config;
import com.cyrarex.framework.common.LogUtil;
import com.cyrarex.framework.jobqueue.AbstractJobQueueFunction;
import com.cyrarex.framework.jobqueue.JobEnt;
import com.cyrarex.framework.jobqueue.JobQueueWorker;
import com.cyrarex.framework.util.ConvertUtils;
import com.cyrarex.framework.util.JSONUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class KafkaWorker extends JobQueueWorker {
    static final Logger _logger = LogUtil.getLogger(KafkaWorker.class);
    /**
     * Filled by addWorker from JobQueueWorker.getInstance and read by the shutdown hook; a second
     * worker under the same key replaces the first.
     */
    static Map<String, KafkaWorker> instances = new HashMap<>();

    int workerCount;
    int partitions;
    String funcName;
    String classExecute;
    ConsumerConfig consumerConfig;
    ConsumerConnector consumer = null;
    ExecutorService executor;
    BlockingQueue<KafkaWorkerRunnable> exeClassQueue;
    boolean stopped = false;

    static {
        System.out.println("add hook shutdown");
        // At JVM exit, stops every registered worker, which waits for running jobs to finish.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                for (Map.Entry<String, KafkaWorker> entry : KafkaWorker.instances.entrySet()) {
                    KafkaWorker w = entry.getValue();
                    if (w != null) {
                        _logger.info("shutting down KafkaWorker: " + entry.getKey());
                        w.stop();
                    }
                }
            }
        });
    }

    public static void addWorker(String key, KafkaWorker w) {
        instances.put(key, w);
    }

    static class KafkaWorkerRunnable implements Runnable {
        static final Logger _logger = LogUtil.getLogger(KafkaWorkerRunnable.class);
        static Map<String, Constructor<?>> executeClassConstructor = new HashMap<>();
        int id;
        String message;
        KafkaWorker parent;
        String classname;

        /**
         * Builds a new function object per job through the public no-argument constructor. A
         * missing class, a missing constructor or a class that is not an AbstractJobQueueFunction
         * is logged and yields null.
         */
        static AbstractJobQueueFunction getWorkerClass(String classname) {
            try {
                Constructor<?> cons = executeClassConstructor.get(classname);
                if (cons == null) {
                    Class<?> c = Class.forName(classname);
                    cons = c.getConstructor();
                }
                return (AbstractJobQueueFunction) cons.newInstance();
            } catch (Exception ex) {
                _logger.error(LogUtil.stackTrace(ex));
                return null;
            }
        }

        /**
         * The id appears only in log output. The message starts as the function name and is
         * replaced by setMessage before each run.
         */
        public KafkaWorkerRunnable(int id, String message, String classname, KafkaWorker parent) {
            this.id = id;
            this.message = message;
            this.parent = parent;
            this.classname = classname;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void run() {
            AbstractJobQueueFunction exeObject;
            try {
                exeObject = getWorkerClass(classname);
                if (exeObject == null) {
                    _logger.error("can not create object: " + classname);
                    // Returning here still runs the finally block, so the runnable goes back to
                    // the pool.
                    return;
                }
                System.out.println("start job in threadid " + id);
                // The JobQueueResult returned by executeFunction is ignored.
                JobEnt job = JSONUtil.DeSerialize(this.message, JobEnt.class);
                exeObject.executeFunction(job);
            } catch (Exception ex) {
                _logger.error(LogUtil.stackTrace(ex));
            } finally {
                // In finally so the pool gets the runnable back on any failure; a lost runnable
                // would shrink the pool until runners block forever in take.
                this.parent.returnClient(this);
            }

        }
    }

    void returnClient(KafkaWorkerRunnable objRun) {
        try {
            // A runnable from before setClassName is dropped: the new pool is already full and
            // holds only runnables of the new class.
            if (objRun.classname.equals(this.classExecute)) {
                // offer cannot find the queue full here, because taking this runnable freed its
                // slot.
                exeClassQueue.offer(objRun);
            }
        } catch (Exception ex) {
            _logger.error(LogUtil.stackTrace(ex));
        }

    }

    public KafkaWorker(String instanceName) throws Exception {
        Properties props = new Properties();
        String hosts = ConvertUtils.toString(Config.getParam(instanceName, "hosts"), "");
        if (hosts.length() > 0) {
            props.put("zookeeper.connect", hosts);
        } else {
            // Same ZooKeeper address fallback as KafkaClient: "host" and "port" joined with a
            // colon.
            props.put("zookeeper.connect", Config.getParam(instanceName, "host") + ":" + Config.getParam(instanceName, "port"));
        }
        props.put("group.id", ConvertUtils.toString(Config.getParam(instanceName, "group_id"), "default_groupid"));
        // Timeouts and intervals are in milliseconds.
        props.put("zookeeper.session.timeout.ms", "400");
        props.put("zookeeper.sync.time.ms", "200");
        props.put("auto.commit.interval.ms", "500");
        // A group with no committed offset starts from the newest messages and skips older ones.
        props.put("auto.offset.reset", "largest");
        consumerConfig = new ConsumerConfig(props);
        // Both default to 1. A worker count of 0 or less makes the ArrayBlockingQueue constructor
        // throw IllegalArgumentException.
        this.workerCount = ConvertUtils.toInt(Config.getParam(instanceName, "worker"), 1);
        this.partitions = ConvertUtils.toInt(Config.getParam(instanceName, "partitions"), 1);
        this.funcName = Config.getParam(instanceName, "function");
        this.classExecute = Config.getParam(instanceName, "classname");
        // Without "classname", the function setting must itself be a fully qualified class name.
        if (StringUtils.isEmpty(classExecute)) {
            this.classExecute = this.funcName;
        }
        this.exeClassQueue = new ArrayBlockingQueue<>(this.workerCount);

        // Exactly workerCount puts fill the queue to capacity, so put never blocks here.
        for (int i = 0; i < this.workerCount; i++) {
            exeClassQueue.put(new KafkaWorkerRunnable(i, this.funcName, this.classExecute, this));
        }
    }

    @Override
    public void start() {
        startAsync();
    }

    void startAsync() {
        consumer = Consumer.createJavaConsumerConnector(consumerConfig);
        Map<String, Integer> mapConfig = new HashMap<>();
        // Asks for "partitions" streams of the single topic named by the function.
        mapConfig.put(this.funcName, this.partitions);
        Map<String, List<KafkaStream<byte[], byte[]>>> topicMessageStreams = consumer.createMessageStreams(mapConfig);
        List<KafkaStream<byte[], byte[]>> streams = topicMessageStreams.get(this.funcName);
        // One thread per stream, so each stream is drained independently.
        executor = Executors.newFixedThreadPool(this.partitions);
        int threadNumber = 0;
        for (final KafkaStream stream : streams) {
            executor.submit(new ConsumerRunner(stream, threadNumber, this));
            threadNumber++;
        }

    }

    static class ConsumerRunner implements Runnable {
        KafkaStream stream;
        int partitionsNum;
        KafkaWorker parent;

        public ConsumerRunner(KafkaStream stream, int partitionsNum, KafkaWorker parent) {
            this.partitionsNum = partitionsNum;
            this.stream = stream;
            this.parent = parent;
        }

        public void run() {
            ConsumerIterator<byte[], byte[]> it = stream.iterator();
            // hasNext blocks until a message arrives, so the stopped flag is only seen after a
            // message or after consumer.shutdown ends the iterator.
            while (!this.parent.stopped && it.hasNext()) {
                try {
                    // Taken before the message is read, so no message leaves the stream until a
                    // runnable is free.
                    KafkaWorkerRunnable objRun = this.parent.exeClassQueue.take();
                    objRun.setMessage(new String(it.next().message()));
                    System.out.println("start job in partitions " + this.partitionsNum);
                    // A new thread is created per job; the pool bounds how many run at once, not
                    // how many threads are created.
                    Thread th = new Thread(objRun);
                    th.start();
                } catch (InterruptedException ex) {
                    _logger.error(LogUtil.stackTrace(ex));
                }
            }
            System.out.println("Shutting down partition: " + this.partitionsNum);
        }
    }

    @Override
    public boolean stop() {
        this.stopped = true;
        try {
            // Polls every 500 ms until every runnable is back in the pool. There is no time limit,
            // so a job that never finishes keeps stop waiting.
            while (status()) {
                Thread.sleep(500);
            }
        } catch (Exception ex) {
            _logger.error(LogUtil.stackTrace(ex));
        }
        // Consumer and executor are null when start was never called.
        if (this.consumer != null) {
            this.consumer.shutdown();
        }
        if (this.executor != null) {
            this.executor.shutdown();
        }
        try {
            // Waits up to 5 seconds for the consumer threads after the executor is shut down.
            if (this.executor != null && !this.executor.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
                System.out.println("Timed out waiting for consumer threads to shut down, exiting uncleanly");
            }
        } catch (InterruptedException e) {
            _logger.error(LogUtil.stackTrace(e));
        }

        return true;
    }

    /** Busy while any runnable is taken out of the pool. */
    @Override
    public boolean status() {
        // With workerCount 4 and 3 runnables in the queue, one job is running, so this returns
        // true.
        return (this.exeClassQueue.size() < this.workerCount);
    }

    @Override
    public void setClassName(String className) throws Exception {
        this.classExecute = className;
        // A fresh, full pool for the new class replaces the old queue. Jobs already running finish
        // with the old class.
        this.exeClassQueue = new ArrayBlockingQueue<>(this.workerCount);
        for (int i = 0; i < this.workerCount; i++) {
            exeClassQueue.put(new KafkaWorkerRunnable(i, this.funcName, this.classExecute, this));
        }
    }

}
