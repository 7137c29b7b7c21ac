/*
 * A unit of work that a queue runs through execute.
 */
package com.cyrarex.framework.queue;

public interface QueueCommand {
    public void execute();
}
