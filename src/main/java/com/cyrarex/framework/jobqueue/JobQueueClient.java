/*
 * Abstract sender of JobEnt jobs to a named queue: push reports success as a boolean, and
 * implementations report failures through getTotalErrors.
 */
package com.cyrarex.framework.jobqueue;

/**
 * Pushes jobs to a job queue; function names the queue that push(job) uses.
 */
public abstract class JobQueueClient {

    public String function;

    public abstract boolean push(JobEnt jobIn);

    public abstract boolean push(JobEnt jobIn, String function);

    public abstract Long getTotalErrors();
}
