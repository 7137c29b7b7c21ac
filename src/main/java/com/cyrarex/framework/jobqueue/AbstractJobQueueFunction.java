package com.cyrarex.framework.jobqueue;

/**
 * Abstract Function use to execute Job
 */
public abstract class AbstractJobQueueFunction
{
	/**
	 * KafkaWorker builds a fresh instance for every message and discards the returned result.
	 */
	public abstract JobQueueResult executeFunction(JobEnt job);
}
