/*
 * Each worker thread keeps its own blocking loop on one socket: it registers the function, grabs a
 * job, deserializes and runs it, reports the outcome and repeats. The threads share only the
 * stopped flag, the running-job counter and the class name to run, which stop(), status() and
 * setClassName() read or change from other threads. start() must come before stop(), and stop()
 * relies on closing the sockets to free threads blocked in a read.
 */
package com.cyrarex.framework.jobqueue.gearman;

import com.cyrarex.framework.common.Config;
import com.cyrarex.framework.common.LogUtil;
import com.cyrarex.framework.jobqueue.AbstractJobQueueFunction;
import com.cyrarex.framework.jobqueue.JobEnt;
import com.cyrarex.framework.jobqueue.JobQueueWorker;
import com.cyrarex.framework.util.ConvertUtils;
import com.cyrarex.framework.util.JSONUtil;
import com.cyrarex.framework.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Takes jobs for "function" from Gearman job servers, speaking the worker side of the Gearman
 * protocol with "worker" connections to each server, so that many jobs run at once. A job's data
 * is a JobEnt as JSON, run through a fresh instance of the class named by "classname".
 */
public class GearmanWorker extends JobQueueWorker {
    static final Logger _logger = LogUtil.getLogger(GearmanWorker.class);
    /**
     * Every packet this class sends starts with these four bytes; the four magic bytes of packets
     * read back are skipped without a check.
     */
    static final byte[] REQUEST_MAGIC = {0, 'R', 'E', 'Q'};
    /**
     * Packet type codes of the Gearman protocol, written and read as big-endian ints in the
     * 12-byte header.
     */
    static final int CAN_DO = 1, PRE_SLEEP = 4, NOOP = 6, GRAB_JOB = 9, NO_JOB = 10, JOB_ASSIGN = 11,
            WORK_COMPLETE = 13, WORK_FAIL = 14;

    String[] servers;
    int workerCount;
    String funcName;
    /**
     * Volatile because setClassName runs on another thread while worker threads read the value for
     * each job.
     */
    volatile String classExecute;
    volatile boolean stopped = false;
    /**
     * Jobs being run now across all connections; status() and stop() poll it.
     */
    final AtomicInteger jobRunning = new AtomicInteger();
    /**
     * Kept so stop() can close every connection and so wake threads blocked in a read.
     */
    final List<Socket> sockets = new CopyOnWriteArrayList<>();
    final List<Thread> threads = new CopyOnWriteArrayList<>();

    /**
     * A non-empty "hosts" is a comma list of servers, such as "a:4730,b"; otherwise "host" and
     * "port" make one. "worker" defaults to 1 when it is missing or not a number, and an empty
     * "classname" falls back to the function name.
     */
    public GearmanWorker(String instanceName) {
        String hosts = ConvertUtils.toString(Config.getParam(instanceName, "hosts"), "");
        if (hosts.length() <= 0) {
            hosts = Config.getParam(instanceName, "host") + ":" + Config.getParam(instanceName, "port");
        }
        this.servers = hosts.split(",");
        this.workerCount = ConvertUtils.toInt(Config.getParam(instanceName, "worker"), 1);
        this.funcName = Config.getParam(instanceName, "function");
        this.classExecute = Config.getParam(instanceName, "classname");
        if (StringUtils.isEmpty(classExecute)) {
            this.classExecute = this.funcName;
        }
    }

    @Override
    public void start() {
        // One thread and one connection per server for each worker count, so two servers with
        // "worker" 3 make six connections; the thread index restarts for each server.
        for (String server : servers) {
            for (int i = 0; i < workerCount; i++) {
                Thread th = new Thread(() -> work(server.trim()), "gearman-" + funcName + "-" + i);
                threads.add(th);
                th.start();
            }
        }
    }

    /**
     * One connection: asks for a job, sleeps on NO_JOB until the server wakes it with NOOP, and
     * answers each job with WORK_COMPLETE or WORK_FAIL. A server without a port uses 4730.
     */
    void work(String server) {
        // The last colon splits host from port. "b" has no colon, so the host is "b", and the port
        // text "b" fails to parse and gives 4730.
        int colon = server.lastIndexOf(':');
        String host = colon < 0 ? server : server.substring(0, colon);
        try (Socket socket = new Socket(host, ConvertUtils.toInt(server.substring(colon + 1), 4730))) {
            sockets.add(socket);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            // The server assigns jobs only for functions announced with CAN_DO, so this goes out
            // once before the first GRAB_JOB.
            send(out, CAN_DO, funcName);
            // Starts as anything but NO_JOB so the first pass sends GRAB_JOB.
            int type = NOOP;
            while (!stopped) {
                // After NO_JOB the worker has sent PRE_SLEEP and waits for the server's NOOP. Any
                // other packet, including a finished job, leads to a fresh GRAB_JOB.
                if (type != NO_JOB) {
                    send(out, GRAB_JOB, "");
                }
                // A reply is the magic, the type and the payload length, then the payload;
                // readFully keeps the stream aligned on the next packet.
                in.skipBytes(4);
                type = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (type == NO_JOB) {
                    send(out, PRE_SLEEP, "");
                } else if (type == JOB_ASSIGN) {
                    // handle, function and the job's data, separated by NUL bytes
                    String[] args = new String(data, StandardCharsets.UTF_8).split("\0", 3);
                    // Counted before the job runs so stop() does not close this socket while the
                    // job is in progress.
                    jobRunning.incrementAndGet();
                    try {
                        // The job runs on this connection's thread, so the connection grabs
                        // nothing else until it ends; the number of connections bounds how many
                        // jobs run at once.
                        boolean done = runJob(args[2]);
                        // WORK_COMPLETE carries the handle and, after a NUL, an empty result;
                        // WORK_FAIL carries the handle alone.
                        send(out, done ? WORK_COMPLETE : WORK_FAIL, done ? args[0] + "\0" : args[0]);
                    } finally {
                        jobRunning.decrementAndGet();
                    }
                }
            }
        } catch (IOException ex) {
            // A read fails when stop() closes the socket, so that case is not logged. Either way
            // the thread ends and this connection is not reopened.
            if (!stopped) {
                _logger.error("gearman worker for " + funcName + " on " + server + ": " + LogUtil.stackTrace(ex));
            }
        }
    }

    /**
     * Looks up classExecute for each job, so a setClassName call reaches the next job, and builds
     * a new instance through the public no-argument constructor. Any exception, whether from a
     * missing class, a wrong type, bad JSON or the function itself, becomes false and so
     * WORK_FAIL. The function's result is dropped.
     */
    boolean runJob(String data) {
        try {
            AbstractJobQueueFunction exeObject = (AbstractJobQueueFunction) Class.forName(classExecute).getConstructor().newInstance();
            exeObject.executeFunction(JSONUtil.DeSerialize(data, JobEnt.class));
            return true;
        } catch (Exception ex) {
            _logger.error("job of " + funcName + " failed in " + classExecute + ": " + LogUtil.stackTrace(ex));
            return false;
        }
    }

    /**
     * Writes one request packet in a single write: GRAB_JOB with no data is 12 bytes, the magic,
     * the type and a length of 0. The length counts UTF-8 bytes, not characters.
     */
    static void send(OutputStream out, int type, String data) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(12 + bytes.length).put(REQUEST_MAGIC).putInt(type).putInt(bytes.length).put(bytes).array());
        out.flush();
    }

    /**
     * Takes no more jobs, waits for the running ones, then closes the connections.
     */
    @Override
    public boolean stop() {
        // Set first so each loop stops after its current packet. Waiting for jobRunning to reach 0
        // lets running jobs send their results before the sockets close, and closing frees the
        // threads still blocked in a read. Each join waits at most 5 seconds; failures are logged,
        // and the result is always true.
        this.stopped = true;
        try {
            while (status()) {
                Thread.sleep(100);
            }
            for (Socket socket : sockets) {
                socket.close();
            }
            for (Thread th : threads) {
                th.join(5000);
            }
        } catch (Exception ex) {
            _logger.error(LogUtil.stackTrace(ex));
        }
        return true;
    }

    @Override
    public boolean status() {
        return jobRunning.get() > 0;
    }

    @Override
    public void setClassName(String className) {
        // Takes effect from the next job any thread starts; running jobs keep their class.
        this.classExecute = className;
    }
}
