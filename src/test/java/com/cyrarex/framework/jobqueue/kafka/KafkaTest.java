/*
 * Runs jobs through KafkaClient and KafkaWorker on a real broker, tagging item keys with a per-run
 * prefix so leftovers from earlier runs are ignored. Two further tests check how broker data is
 * read and what push does with no broker.
 */
package com.cyrarex.framework.jobqueue.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyrarex.framework.jobqueue.JobEnt;
import com.cyrarex.framework.jobqueue.JobQueueWorker;
import com.cyrarex.framework.jobqueue.RecordingFunction;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Needs ZooKeeper on 127.0.0.1:2181 and a Kafka broker registered there (servers/start.sh).
 */
public class KafkaTest {

    /**
     * Only userId and itemKey vary; the other fields are fixed so each can be checked after the
     * round trip.
     */
    static JobEnt job(long userId, String itemKey) {
        return new JobEnt(userId, 99L, itemKey, (short) 3, 1234L, "log", "{\"a\":1}", "", "127.0.0.1", "param");
    }

    /** The next job of this run, skipping any left from earlier runs. */
    static JobEnt next(String run) throws InterruptedException {
        JobEnt job;
        do {
            job = RecordingFunction.seen.poll(30, TimeUnit.SECONDS);
        } while (job != null && !job.itemKey.startsWith(run));
        return job;
    }

    @Test
    public void pushedJobsRunInTheWorker() throws Exception {
        // nanoTime makes the prefix differ between runs.
        String run = "run" + System.nanoTime();
        KafkaClient client = KafkaClient.getInstance("kafka_test");
        JobQueueWorker worker = JobQueueWorker.getInstance("kafka_test");
        assertTrue(worker instanceof KafkaWorker);
        worker.start();
        // The consumer starts at the newest offset once it owns the partition, and the broker may
        // still be registering, so wait for both.
        JobEnt probe = null;
        // Up to 30 probes, a second apart; the first one that comes back shows the broker and the
        // consumer are both ready.
        for (int i = 0; i < 30 && probe == null; i++) {
            client.push(job(0, "probe-" + run));
            probe = RecordingFunction.seen.poll(1, TimeUnit.SECONDS);
        }
        assertNotNull("the worker got no job", probe);
        // Lets late probes arrive before the queue is cleared.
        Thread.sleep(1000);
        RecordingFunction.seen.clear();

        assertTrue(client.push(job(1, run + "-a")));
        assertTrue(client.push(job(2, run + "-b")));
        JobEnt first = next(run);
        JobEnt second = next(run);
        assertNotNull(second);
        // The two jobs may come back in either order, so each is picked by userId.
        JobEnt a = first.userId == 1 ? first : second;
        assertEquals(run + "-a", a.itemKey);
        assertEquals(99L, a.itemId);
        assertEquals(3, a.actionType);
        assertEquals(1234L, a.timestamp);
        assertEquals("{\"a\":1}", a.data);
        assertEquals("127.0.0.1", a.clientIP);
        assertEquals("param", a.configParam);
        assertEquals("RecordingFunction", a.note);
        assertEquals(run + "-b", (first.userId == 2 ? first : second).itemKey);

        // switch the class once the worker is idle
        long deadline = System.currentTimeMillis() + 30000;
        // Switching while idle means no job in progress runs with the old class.
        while (worker.status() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        worker.setClassName(RecordingFunction.Slow.class.getName());
        assertTrue(client.push(job(3, run + "-slow")));
        // The slow job sleeps a second, so status() turns true while it runs.
        while (!worker.status() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(worker.status());
        // stop() waits for the slow job, so afterwards nothing runs and its record is already in
        // the queue, which is why poll does not wait.
        assertTrue(worker.stop());
        assertFalse(worker.status());
        JobEnt slow = RecordingFunction.seen.poll();
        assertEquals("Slow", slow.note);
        assertEquals(run + "-slow", slow.itemKey);
    }

    @Test
    public void brokersWithUnreadableDataAreLeftOut() {
        // Fed broker entries directly, without ZooKeeper: one valid and one that is not JSON.
        KafkaClient client = new KafkaClient();
        ZKClient.Data brokers = new ZKClient.Data();
        brokers.childrenData.put("0", "{\"jmx_port\":-1,\"timestamp\":\"1\",\"host\":\"127.0.0.1\",\"version\":1,\"port\":9092}".getBytes());
        brokers.childrenData.put("1", "not json".getBytes());
        // The unreadable broker is left out, and a producer is still built from the other.
        client.onChange(brokers);
        assertNotNull(client.producer);
        client.close();
    }

    @Test
    public void withNoBrokerPushFailsAndIsCounted() {
        // With no broker, push returns false and the client's error count becomes 1.
        KafkaClient client = KafkaClient.getInstance("kafka_nobroker_test");
        assertFalse(client.push(job(1, "lost")));
        assertEquals(Long.valueOf(1), client.getTotalErrors());
    }
}
