/*
 * Contract for a command queue: put and take commands, start processing, and report counts and
 * limits.
 */
package com.cyrarex.framework.queue;

public interface Queue {

    public QueueCommand take();

    public boolean put(QueueCommand cmd);

    public void process();

    public int size();

    public int remaining();

    public int getWorkerNum();

    public int getMaxLength();
}
