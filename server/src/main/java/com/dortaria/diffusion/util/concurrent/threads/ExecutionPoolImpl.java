package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An execution pool of single-threaded workers, each with its own task queue. A task goes to the
 * worker chosen by the hash of its affinity key. When a worker's queue is full, the caller waits.
 */
@ThreadSafe
public final class ExecutionPoolImpl implements ExecutionPool {

    private static final Logger LOG = LoggerFactory.getLogger(ExecutionPoolImpl.class);

    private final String theName;
    private final Worker[] theWorkers;

    /**
     * Constructor.
     *
     * @param name the pool name
     * @param threadFactory creates the worker threads
     * @param size the number of workers, at least one is created
     * @param queueSize the capacity of each worker's queue; unbounded if not positive
     */
    public ExecutionPoolImpl(String name, ThreadFactory threadFactory, int size, int queueSize) {
        theName = name;
        theWorkers = new Worker[Math.max(1, size)];
        for (int i = 0; i < theWorkers.length; i++) {
            theWorkers[i] = new Worker(threadFactory, queueSize);
        }
    }

    /**
     * Starts the worker threads.
     */
    public void start() {
        for (Worker worker : theWorkers) {
            worker.theThread.start();
        }
    }

    /**
     * Stops the workers after the tasks already queued, waiting up to
     * {@link CommonThreadPools#THREAD_JOIN_TIMEOUT_MS} for each.
     */
    public void stop() {
        for (Worker worker : theWorkers) {
            worker.theStopping = true;
            worker.theQueue.offer(() -> { });
        }
        for (Worker worker : theWorkers) {
            try {
                worker.theThread.join(CommonThreadPools.THREAD_JOIN_TIMEOUT_MS);
            }
            catch (InterruptedException e) {
                throw new DiffusionInterruptedException(e);
            }
            if (worker.theThread.isAlive()) {
                LOG.warn("Thread {} of pool {} did not stop", worker.theThread.getName(), theName);
                worker.theThread.interrupt();
            }
        }
    }

    /**
     * Applies an action to each worker thread with an executor that runs tasks on that thread.
     *
     * @param action the action
     */
    public void forEachThread(BiConsumer<Executor, Thread> action) {
        for (Worker worker : theWorkers) {
            action.accept(worker, worker.theThread);
        }
    }

    @Override
    public void execute(Object affinityKey, Runnable task) {
        final int hash = affinityKey.hashCode();
        theWorkers[Math.floorMod(hash ^ hash >>> 16, theWorkers.length)].execute(task);
    }

    @Override
    public String toString() {
        return "ExecutionPool[" + theName + ", " + theWorkers.length + " threads]";
    }

    private static final class Worker implements Executor, Runnable {
        private final BlockingQueue<Runnable> theQueue;
        private final Thread theThread;
        private volatile boolean theStopping;

        Worker(ThreadFactory threadFactory, int queueSize) {
            theQueue = queueSize > 0 ? new ArrayBlockingQueue<>(queueSize) : new LinkedBlockingQueue<>();
            theThread = threadFactory.newThread(this);
        }

        @Override
        public void execute(Runnable task) {
            try {
                theQueue.put(task);
            }
            catch (InterruptedException e) {
                throw new DiffusionInterruptedException(e);
            }
        }

        @Override
        public void run() {
            while (!theStopping || !theQueue.isEmpty()) {
                final Runnable task;
                try {
                    task = theQueue.take();
                }
                catch (InterruptedException e) {
                    return;
                }
                try {
                    task.run();
                }
                catch (RuntimeException e) {
                    LOG.error("Task {} failed", task, e);
                }
            }
        }
    }
}
