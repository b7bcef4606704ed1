package com.dalvolin.common.thread;

/**
 * Used to dispatch tasks to one/more threads
 */
public interface Dispatcher {

    /**
     * Returns false when the task was not accepted for running.
     */
    boolean post(Runnable task);

    boolean postDelayed(Runnable task, long delayInMilliseconds);

}
