package com.dortaria.diffusion.util.concurrent.threads;

/**
 * A pool of threads in which tasks with the same affinity key run on the same thread, in the
 * order they were given.
 */
public interface ExecutionPool {

    /**
     * Runs a task on the pool thread chosen by its affinity key.
     *
     * @param affinityKey the key; tasks with equal keys run in order on one thread
     * @param task the task
     */
    void execute(Object affinityKey, Runnable task);
}
