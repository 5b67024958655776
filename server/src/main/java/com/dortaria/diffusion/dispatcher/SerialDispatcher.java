/*
 * Runs submitted Runnables one at a time, in submission order, on a shared Executor, using two
 * lists so producers can keep adding while a batch runs. put blocks while the current list holds
 * capacity entries, appends the event and, when the dispatcher is idle, hands the single Task to
 * the pool. The Task swaps the producer list for the other, empty, list under the lock, then runs
 * the taken batch outside the lock and clears it. State goes from IDLE to SCHEDULED on submit,
 * back to IDLE when the Task finds nothing, and to STOPPED on close; after that, puts are dropped
 * and pending events are discarded.
 */
package com.dortaria.diffusion.dispatcher;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A FIFO association of {@link Runnable}s to a thread-pool.
 *
 */
@ThreadSafe
public final class SerialDispatcher implements Dispatcher<Runnable> {

    private static final Logger LOG = I18nLogger.getLogger(SerialDispatcher.class);

    private final Executor threadPool;

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notFull = lock.newCondition();

    /**
     * Producers always append to this list, which is either q1 or q2; the Task switches it, so the
     * list being drained is never the one being filled.
     */
    @GuardedBy("lock")
    private List<Runnable> queue;

    private final List<Runnable> q1;
    private final List<Runnable> q2;

    /**
     * SCHEDULED means the Task has been handed to the pool and has not gone idle yet, so at most
     * one Task runs and events keep their order.
     */
    @GuardedBy("lock")
    private State state = State.IDLE;

    private final Runnable task = new Task();
    private final int capacity;

    /**
     * Create a SerialDispatcher.
     * @param threadPool the threadpool used for all task execution
     * @param capacity the maximum queue capacity
     */
    public SerialDispatcher(Executor threadPool, int capacity) {
        this.threadPool = threadPool;
        this.capacity = capacity;

        this.q1 = new ArrayList<Runnable>(capacity);
        this.q2 = new ArrayList<Runnable>(capacity);
        this.queue = this.q1;
    }

    @Override
    public void put(Runnable event) {
        ReentrantLock queueLock = this.lock;
        try {
            // Interruptible so a producer blocked on a full queue can be interrupted, which
            // surfaces as DiffusionInterruptedException.
            queueLock.lockInterruptibly();
            try {
                State currentState;
                // Waits only while running and full. For example, with capacity 2 and A and B
                // queued, a put of C waits until the Task swaps lists and signals; C then goes
                // into the empty list while A and B run.
                while ((currentState = state) != State.STOPPED && this.queue.size() == this.capacity) {
                    this.notFull.await();
                }
                if (currentState == State.STOPPED) {
                    LOG.warn("EVENTS_UNABLE_TO_SUBMIT_EVENT", event, this);
                    return;
                }
                add(event);
            } finally {
                queueLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    private void add(Runnable event) {
        // we have the lock
        assert this.lock.isHeldByCurrentThread();
        this.queue.add(event);
        // Only the IDLE case schedules; while SCHEDULED, the running Task picks the event up on
        // its next swap.
        if (this.state == State.IDLE) {
            LOG.trace("{}: scheduling", this);
            this.state = State.SCHEDULED;
            try {
                this.threadPool.execute(this.task);
            } catch (RejectedExecutionException e) {
                LOG.warn("EVENTS_UNABLE_TO_SUBMIT_EVENT", event, this, e);
                // The event is not queued, since the caller sees the exception. Going back to IDLE
                // lets the next put try to schedule again.
                this.queue.remove(this.queue.size() - 1);
                this.state = State.IDLE;
                throw e;
            }
        }
    }

    /**
     * Stop processing events.
     */
    public void close() {
        ReentrantLock queueLock = this.lock;
        queueLock.lock();
        try {
            this.state = State.STOPPED;
            // wake producers waiting for space so they see the stopped state
            this.notFull.signalAll();
            LOG.trace("{}: stopped", this);
        } finally {
            queueLock.unlock();
        }
    }

    private enum State {
        IDLE, SCHEDULED, STOPPED
    }

    private final class Task implements Runnable {
        @Override
        public void run() {
            ReentrantLock queueLock = SerialDispatcher.this.lock;
            while (true) {
                List<Runnable> q;
                queueLock.lock();
                try {
                    // After close, pending events are discarded instead of run.
                    if (SerialDispatcher.this.state == State.STOPPED) {
                        SerialDispatcher.this.queue.clear();
                        return;
                    }
                    q = SerialDispatcher.this.queue;
                    if (q.isEmpty()) {
                        // Going IDLE under the lock means a put that follows sees IDLE and
                        // schedules a fresh Task, so no event is left without one.
                        SerialDispatcher.this.state = State.IDLE;
                        LOG.trace("{}: idle", this);
                        return;
                    }
                    // swap the queues over
                    if (q == SerialDispatcher.this.q2) {
                        SerialDispatcher.this.queue = SerialDispatcher.this.q1;
                    } else {
                        SerialDispatcher.this.queue = SerialDispatcher.this.q2;
                    }

                    // The swap frees the whole capacity, so every blocked producer is woken.
                    SerialDispatcher.this.notFull.signalAll();
                } finally {
                    queueLock.unlock();
                }
                if (LOG.isTraceEnabled()) {
                    LOG.trace("{}: processing {} events", this, q.size());
                }
                // Events run without the lock, so puts proceed meanwhile and add only to the other
                // list.
                for (Runnable event : q) {
                    try {
                        event.run();
                    } catch (Exception e) { //NOSONAR
                        queueLock.lock();
                        try {
                            if (SerialDispatcher.this.state == State.STOPPED) {
                                return;
                            }
                            logException(event, e);
                        } finally {
                            queueLock.unlock();
                        }
                        // Recoverable
                        continue;
                    } catch (Throwable e) { //NOSONAR
                        // Bad error
                        SerialDispatcher.this.close();
                        // An Error stops the dispatcher before it reaches the pool thread, so
                        // later puts are dropped.
                        throw e;
                    }
                }
                // Clearing here makes this list empty again before it becomes the producer list.
                q.clear();
            }
        }

        /**
         * Interruptions log at debug, runtime exceptions at error, and any other exception at
         * warn.
         */
        private void logException(Runnable event, Exception e) {
            if (e instanceof DiffusionInterruptedException) {
                LOG.debug("EVENTS_EVENT_METHOD_EXCEPTION", SerialDispatcher.this, event, e);
            } else if (e instanceof RuntimeException) {
                LOG.error("EVENTS_EVENT_METHOD_EXCEPTION", SerialDispatcher.this, event, e);
            } else {
                LOG.warn("EVENTS_EVENT_METHOD_EXCEPTION", SerialDispatcher.this, event, e);
            }
        }
    }

}
