package com.cyrarex.framework.jobqueue;

/**
 * What a job function returns; the workers do not read it.
 */
public class JobQueueResult {
}
