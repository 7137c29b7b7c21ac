/*
 * Checks that QueueManager gives one instance per name, queues commands until process() starts its
 * workers, and keeps those workers running after a command throws. Latches hold the first commands
 * on the workers so the queue size can be read mid-run. A direct QueueImpl shows that put refuses
 * commands once capacity is reached.
 */
package com.cyrarex.framework.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class QueueManagerTest {

    @Test
    public void workersRunEveryCommandAndOutliveAFailingOne() throws Exception {
        QueueManager manager = QueueManager.getInstance("queue_test");
        // The same name returns the very same instance.
        assertTrue(manager == QueueManager.getInstance("queue_test"));
        // Two workers and room for 100 commands, as the checks below bear out: five puts leave 95
        // free and only two commands run at once.
        manager.init(2, 100);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(2);
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 4; i++) {
            manager.put(() -> {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                done.incrementAndGet();
            });
        }
        manager.put(() -> {
            throw new IllegalStateException("a failing command");
        });
        // Before process() nothing is taken, so all five commands still wait.
        assertEquals(5, manager.size());
        assertEquals(95, manager.remaining());
        manager.process();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // two commands run on the two workers, three wait
        assertEquals(3, manager.size());
        assertTrue(manager.hasJobRunning());
        release.countDown();
        // Polls for up to 10 seconds until no command is running.
        long deadline = System.currentTimeMillis() + 10000;
        while (manager.hasJobRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(manager.hasJobRunning());
        // Only the four blocking commands count, since the failing one throws before any count.
        assertEquals(4, done.get());
        // the workers still take commands after the failing one
        CountDownLatch after = new CountDownLatch(1);
        // No further process() call is needed; the running workers pick this command up.
        manager.put(after::countDown);
        assertTrue(after.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void putIsRefusedWhenTheQueueIsFull() {
        QueueImpl queue = new QueueImpl(1, 2);
        assertTrue(queue.put(() -> { }));
        assertTrue(queue.put(() -> { }));
        // With a second constructor argument of 2 the third put returns false rather than waiting,
        // and remaining() falls to 0.
        assertFalse(queue.put(() -> { }));
        assertEquals(2, queue.size());
        assertEquals(0, queue.remaining());
    }
}
