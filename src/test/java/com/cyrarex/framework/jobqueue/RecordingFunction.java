/*
 * Records every job it runs into a static queue that tests poll; the nested Slow variant holds
 * each job long enough for a test to see the worker busy.
 */
package com.cyrarex.framework.jobqueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The function class of the job queue tests: it marks each job with its class name in note and
 * hands it to the test.
 */
public class RecordingFunction extends AbstractJobQueueFunction {

    /**
     * Static, so it gathers jobs from every instance the workers create; tests clear it or skip
     * stale entries.
     */
    public static final BlockingQueue<JobEnt> seen = new LinkedBlockingQueue<>();

    @Override
    public JobQueueResult executeFunction(JobEnt job) {
        // The simple name gives "RecordingFunction" here and "Slow" for the subclass, which tests
        // check to see which class ran.
        job.note = getClass().getSimpleName();
        seen.add(job);
        return new JobQueueResult();
    }

    /** Runs each job for one second. */
    public static class Slow extends RecordingFunction {

        @Override
        public JobQueueResult executeFunction(JobEnt job) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // Wraps the interruption so the job fails instead of returning early.
                throw new RuntimeException(ex);
            }
            return super.executeFunction(job);
        }
    }
}
