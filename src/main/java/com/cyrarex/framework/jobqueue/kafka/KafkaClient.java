/*
 * Publishes jobs to Kafka as JSON strings, using the function name as the topic. getInstance keeps
 * one ZKClient per instance name and returns the KafkaClient it holds. As a ZKClient.Monitor, the
 * client rebuilds its producer from broker data passed to onCreate and onChange; getNodes names
 * the broker id node it is interested in. Pushing before any producer exists fails inside
 * push(JobEnt, String), which counts the error and returns false.
 */
package com.cyrarex.framework.jobqueue.kafka;

import com.cyrarex.framework.common.Config;
import com.cyrarex.framework.common.LogUtil;
import com.cyrarex.framework.jobqueue.JobEnt;
import com.cyrarex.framework.jobqueue.JobQueueClient;
import com.cyrarex.framework.util.ConvertUtils;
import com.cyrarex.framework.util.JSONUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JobQueueClient use for push data to JobQueue
 */
public class KafkaClient extends JobQueueClient implements ZKClient.Monitor {
    public String BROKERID_NODE = "/brokers/ids";
    static final Logger _logger = LogUtil.getLogger(KafkaClient.class);
    static final Lock createLock = new ReentrantLock();
    final AtomicLong totalQueueErrors = new AtomicLong();
    /**
     * Concurrent map so getInstance can read it without the lock on the fast path.
     */
    static Map<String, ZKClient> zkInstances = new ConcurrentHashMap<>();
    /**
     * Volatile so pushing threads see the producer that createProducer swaps in from a callback
     * thread.
     */
    volatile Producer<String, String> producer;

    /**
     * Keeps one ZKClient per instance name, created on the first call and reused afterwards; the
     * function name from config is applied only at creation. Null, after the error is logged,
     * when the ZKClient cannot be created.
     */
    public static KafkaClient getInstance(String instanceName) {
        // Fast path: an instance that already exists is returned without taking createLock.
        ZKClient zkInstance = zkInstances.get(instanceName);
        if (zkInstance == null) {
            try {
                createLock.lock();

                // Checked again under the lock, because another thread may have created the
                // instance between the first check and lock().
                zkInstance = zkInstances.get(instanceName);
                if (zkInstance == null) {
                    String function = ConvertUtils.toString(Config.getParam(instanceName, "function"), "");
                    String hosts = ConvertUtils.toString(Config.getParam(instanceName, "hosts"), "");
                    _logger.info("zkClient connect to host: " + hosts);
                    // With no "hosts" setting the address is built from "host" and "port", for
                    // example "zk1" and "2181" give "zk1:2181".
                    if (hosts.length() <= 0) {
                        hosts = Config.getParam(instanceName, "host") + ":" + Config.getParam(instanceName, "port");
                    }
                    zkInstance = new ZKClient(hosts);
                    KafkaClient client = zkInstance.getClient();
                    client.function = function;
                    zkInstances.put(instanceName, zkInstance);

                    return client;
                } else {
                    return zkInstance.getClient();
                }
            } catch (Exception ex) {
                _logger.error(LogUtil.stackTrace(ex));
                return null;
            } finally {
                createLock.unlock();
            }
        }
        return zkInstance.getClient();
    }

    KafkaClient() {

    }

    public void close() {
        this.producer.close();
    }

    /**
     * Broker registration data parsed from JSON. A missing key among host, jmx_port, port,
     * timestamp and version raises JSONException, so parseInfo returns null.
     */
    static class BrokerInfo {
        String host;
        int jmx_port;
        int port;
        String timestamp;
        int version;

        public static BrokerInfo parseInfo(String jsonStr) {
            BrokerInfo info = null;
            try {
                JSONObject jobj = new JSONObject(jsonStr);
                info = new BrokerInfo();
                info.host = jobj.getString("host");
                info.jmx_port = jobj.getInt("jmx_port");
                info.port = jobj.getInt("port");
                info.timestamp = jobj.getString("timestamp");
                info.version = jobj.getInt("version");
            } catch (JSONException ex) {
                _logger.error(ex.getMessage(), ex);
                info = null;
            }
            return info;

        }
    }

    /**
     * Synchronized so onCreate and onChange callbacks rebuild the producer one at a time.
     */
    private synchronized void createProducer(ZKClient.Data zkdata) {
        String brokerList = "";
        // Joins every parsable broker as host:port, for example "b1:9092,b2:9092".
        for (byte[] childData : zkdata.childrenData.values()) {
            // Bytes are decoded with the platform default charset.
            BrokerInfo info = BrokerInfo.parseInfo(new String(childData));
            // A broker whose data cannot be parsed is left out.
            if (info == null) {
                continue;
            }
            String broker = info.host + ":" + info.port;
            if (!brokerList.isEmpty()) {
                brokerList += ",";
            }
            brokerList += broker;
        }
        // With no usable broker the list stays empty, no new producer is built and the current
        // one is kept. Otherwise the old producer is closed once its replacement is in place.
        if (!brokerList.isEmpty()) {
            _logger.info("KafkaProducer create producer with broker list: " + brokerList);
            Producer<String, String> old = producer;
            producer = new Producer<String, String>(createProducerConfig(brokerList));
            if (old != null) {
                old.close();
            }
        }
    }

    private ProducerConfig createProducerConfig(String brokerList) {
        Properties props = new Properties();
        props.put("metadata.broker.list", brokerList);
        props.put("serializer.class", "kafka.serializer.StringEncoder");
        // The partition leader must acknowledge each send.
        props.put("request.required.acks", "1");

        return new ProducerConfig(props);
    }

    void push(String function, String data) {
        // The two-argument KeyedMessage carries the topic and the payload, with no key.
        KeyedMessage<String, String> message = new KeyedMessage<>(function, data);
        producer.send(message);
    }

    /**
     * Wraps every string as a message for the same topic and hands the whole list to the producer
     * in one send call.
     */
    void push(String function, List<String> datas) {
        List<KeyedMessage<String, String>> messages = new ArrayList<>();
        for (String data : datas) {
            messages.add(new KeyedMessage<>(function, data));
        }
        producer.send(messages);

    }

    @Override
    public boolean push(JobEnt jobIn) {
        // Uses the function name set from config when getInstance created the instance.
        return this.push(jobIn, this.function);
    }

    @Override
    public boolean push(JobEnt jobIn, String function) {
        try {
            // Failures from serialization or sending are both caught below.
            this.push(function, JSONUtil.Serialize(jobIn));
            return true;
        } catch (Exception ex) {
            this.totalQueueErrors.incrementAndGet();
            _logger.error(LogUtil.stackTrace(ex));
            return false;
        }

    }

    @Override
    public Long getTotalErrors() {
        // Counts failed pushes since this client was created; it is never reset.
        return this.totalQueueErrors.get();
    }

    @Override
    public List<String> getNodes() {
        List<String> nodes = new LinkedList<>();
        // Returns a new list on each call, holding the current value of the public BROKERID_NODE
        // field.
        nodes.add(BROKERID_NODE);
        return nodes;
    }

    @Override
    public void onCreate(ZKClient.Data zkdata) {
        this.createProducer(zkdata);
    }

    @Override
    public void onChange(ZKClient.Data zkdata) {
        this.createProducer(zkdata);
    }

    @Override
    public void onDelete() {

    }

    @Override
    public void onClose() {

    }

}
