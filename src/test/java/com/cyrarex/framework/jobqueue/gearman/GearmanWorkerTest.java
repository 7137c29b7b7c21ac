/*
 * Plays a Gearman client against the worker over a real server. submit sends a job and blocks
 * until the server relays its outcome, so after each submit the function has already run and
 * RecordingFunction.seen can be polled without waiting.
 */
package com.cyrarex.framework.jobqueue.gearman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrarex.framework.jobqueue.JobEnt;
import com.cyrarex.framework.jobqueue.JobQueueWorker;
import com.cyrarex.framework.jobqueue.RecordingFunction;
import com.cyrarex.framework.util.JSONUtil;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.UUID;

import org.junit.Test;

/**
 * Needs gearmand on 127.0.0.1:4730 (servers/start.sh).
 */
public class GearmanWorkerTest {

    /**
     * Packet type a Gearman client uses to submit a job and wait for its outcome.
     */
    static final int SUBMIT_JOB = 7;

    /** Submits a job as a Gearman client and returns how it ended: WORK_COMPLETE or WORK_FAIL. */
    static int submit(JobEnt job) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 4730)) {
            socket.setSoTimeout(30000);
            // Reuses the worker's packet writer: the function name, a unique id and the job as
            // JSON, separated by NUL bytes. The function name must be the one the worker under
            // test registers.
            GearmanWorker.send(socket.getOutputStream(), SUBMIT_JOB, "gearman_test_jobs\0" + UUID.randomUUID() + "\0" + JSONUtil.Serialize(job));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Skips every other packet, such as the server's job-created reply; the 30-second read
            // timeout ends the wait with an exception.
            while (true) {
                in.readInt();
                int type = in.readInt();
                in.readFully(new byte[in.readInt()]);
                if (type == GearmanWorker.WORK_COMPLETE || type == GearmanWorker.WORK_FAIL) {
                    return type;
                }
            }
        }
    }

    @Test
    public void jobsReachTheFunctionClassAndAFailureDoesNotStopTheWorker() throws Exception {
        JobQueueWorker worker = JobQueueWorker.getInstance("gearman_test");
        assertTrue(worker instanceof GearmanWorker);
        worker.start();
        RecordingFunction.seen.clear();
        JobEnt job = new JobEnt(7L, 8L, "song", (short) 2, 1234L, "log", "data", "", "127.0.0.1", "param");
        assertEquals(GearmanWorker.WORK_COMPLETE, submit(job));
        // The job was serialized at submit, so changing it leaves the first recorded job at userId
        // 7.
        job.userId = 70;
        assertEquals(GearmanWorker.WORK_COMPLETE, submit(job));
        JobEnt first = RecordingFunction.seen.poll();
        assertEquals(7L, first.userId);
        assertEquals(8L, first.itemId);
        assertEquals("song", first.itemKey);
        assertEquals(2, first.actionType);
        assertEquals(1234L, first.timestamp);
        assertEquals("data", first.data);
        assertEquals("param", first.configParam);
        assertEquals("RecordingFunction", first.note);
        assertEquals(70L, RecordingFunction.seen.poll().userId);

        // With no such class the job fails, and the next submit still completes, so a failure
        // leaves the connection serving.
        worker.setClassName("com.cyrarex.framework.jobqueue.NoSuchFunction");
        assertEquals(GearmanWorker.WORK_FAIL, submit(job));
        worker.setClassName(RecordingFunction.Slow.class.getName());
        assertEquals(GearmanWorker.WORK_COMPLETE, submit(job));
        assertEquals("Slow", RecordingFunction.seen.poll().note);
        // stop() waits for running jobs and returns true.
        assertTrue(worker.stop());
    }
}
