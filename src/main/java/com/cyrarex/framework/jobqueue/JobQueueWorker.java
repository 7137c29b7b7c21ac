/*
 * Base type and factory for queue consumers that are configured per instance name. getInstance
 * reads the instance's "type" setting. For "kafka" it builds a KafkaWorker and registers it so the
 * JVM shutdown hook can stop it. Any other value gives a GearmanWorker. Subclasses supply
 * setClassName, start, stop and status.
 */
package com.cyrarex.framework.jobqueue;

import com.cyrarex.framework.common.Config;
import com.cyrarex.framework.common.LogUtil;
import com.cyrarex.framework.jobqueue.gearman.GearmanWorker;
import com.cyrarex.framework.jobqueue.kafka.KafkaWorker;
import com.cyrarex.framework.util.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class JobQueueWorker
{
    static final Logger _logger = LogUtil.getLogger( JobQueueWorker.class );
    
    static final List<KafkaWorker> workers = new ArrayList<KafkaWorker>();

    public static JobQueueWorker getInstance(String instanceName) throws Exception
    {
        // The type is trimmed and lower-cased, so " Kafka " selects Kafka. A missing type falls
        // back to "gearman", and any unrecognised value such as "rabbit" also reaches the default
        // branch.
        String type = ConvertUtils.toString(Config.getParam(instanceName, "type"), "gearman").trim().toLowerCase();
        switch(type)
        {
            case "kafka":
                KafkaWorker w = new KafkaWorker(instanceName);
                KafkaWorker.addWorker(instanceName, w);
                return w;
            default:
                return new GearmanWorker(instanceName);
        }
    }

    public abstract void setClassName( String className ) throws Exception;
    public abstract boolean status();
    public abstract boolean stop();
    public abstract void start();
}
