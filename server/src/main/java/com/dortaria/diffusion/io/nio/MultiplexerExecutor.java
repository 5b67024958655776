package com.dortaria.diffusion.io.nio;

/**
 * Runs tasks on the thread of a multiplexer.
 */
@FunctionalInterface
public interface MultiplexerExecutor {

    /**
     * Queues a task for the multiplexer's thread.
     *
     * @param task the task
     */
    void execute(Runnable task);
}
