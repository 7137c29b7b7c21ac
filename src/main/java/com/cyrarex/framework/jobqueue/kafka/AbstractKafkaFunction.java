package com.cyrarex.framework.jobqueue.kafka;

import com.cyrarex.framework.jobqueue.AbstractJobQueueFunction;

/**
 * Abstract Function use to execute Job
 */
public abstract class AbstractKafkaFunction extends AbstractJobQueueFunction
{
}
