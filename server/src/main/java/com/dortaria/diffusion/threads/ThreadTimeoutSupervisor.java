/*
 * Schedules timeouts on the calling thread's own supervisor when that thread is a
 * TimeoutWheelThread, and otherwise on a default supervisor owned by a single-thread executor. The
 * constructor obtains that default supervisor by running a task on the executor's one thread and
 * blocking on the result. A lock guards the default supervisor. The Executor passed to that
 * thread's postStart runs each task while holding the lock, and outside callers only try the lock.
 * If the lock is contended, a DeferredSchedule is queued on the executor and retried until it gets
 * the lock.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.timeout.TimeoutTask;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import com.dortaria.repackaged.picocontainer.Disposable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link TimeoutSupervisor} that uses the local thread's timeout supervisor, or a
 * shared default one when the thread is not an instance of {@link TimeoutWheelThread}.
 *
 */
public final class ThreadTimeoutSupervisor implements TimeoutSupervisor, Disposable {

    /**
     * One thread, created by createTimeoutWheelThread. It owns the default supervisor and also
     * runs queued DeferredSchedule tasks.
     */
    private final ScheduledThreadPoolExecutor defaultExecutor;

    @GuardedBy("lock")
    private final TimeoutSupervisor defaultTimeoutSupervisor;

    private final Lock lock = new ReentrantLock();

    public ThreadTimeoutSupervisor() throws InterruptedException, ExecutionException {
        this.defaultExecutor =
            new ScheduledThreadPoolExecutor(
                1,
                new ThreadFactoryImpl("DefaultTimeoutSupervisor", this::createTimeoutWheelThread));

        // get blocks until the pool thread answers. The cast holds because the thread factory
        // builds only TimeoutWheelThreads.
        this.defaultTimeoutSupervisor =
            defaultExecutor
                .submit(() -> ((TimeoutWheelThread) Thread.currentThread()).getTimeoutSupervisor())
                .get();
    }


    @Override
    public Cancellable scheduleTimeout(TimeoutTask task, long timeout, TimeUnit unit) {
        Thread current = Thread.currentThread();
        // No lock is taken on this path; the thread's own supervisor is used directly.
        if (current instanceof TimeoutWheelThread) {
            TimeoutSupervisor timeoutWheel = ((TimeoutWheelThread) current).getTimeoutSupervisor();

            return timeoutWheel.scheduleTimeout(task, timeout, unit);
        } else {
            // Use the default timeout wheel
            if (lock.tryLock()) {
                try {
                    return defaultTimeoutSupervisor.scheduleTimeout(task, timeout, unit);
                } finally {
                    lock.unlock();
                }
            } else {
                // Defer scheduling onto the default timeout wheel
                DeferredSchedule deferredSchedule = new DeferredSchedule(task, timeout, unit);
                // The lock is held elsewhere, so scheduling is handed to the executor instead of
                // blocking the caller.
                defaultExecutor.execute(deferredSchedule);
                // Returned before the timeout is actually scheduled; cancelling now stops it from
                // ever being scheduled.
                return deferredSchedule;
            }
        }
    }

    @Override
    public void dispose() {
        defaultExecutor.shutdownNow();
    }

    private Thread createTimeoutWheelThread(Runnable runnable, String name) {
        var result = new TimeoutWheelThread(runnable, name);

        // Tasks run through this Executor hold the lock, so they never overlap callers that
        // acquire it with tryLock.
        result.postStart(
            defaultExecutor,
            r -> {
                lock.lock();
                try {
                    r.run();
                } finally {
                    lock.unlock();
                }
            });

        return result;
    }

    /**
     * Marks a DeferredSchedule cancelled before it ran; cancelling it does nothing.
     */
    private static final Cancellable NO_OP = () -> {};

    @ThreadSafe
    private final class DeferredSchedule implements Runnable, Cancellable {
        private final TimeoutTask task;

        private final long timeout;

        private final TimeUnit unit;

        @GuardedBy("this")
        private Cancellable delegate;

        DeferredSchedule(TimeoutTask task, long timeout, TimeUnit unit) {
            this.task = task;
            this.timeout = timeout;
            this.unit = unit;
        }

        @Override
        public synchronized void run() {
            // A non-null delegate means the timeout was already scheduled or cancelled (NO_OP), so
            // the run does nothing.
            if (delegate == null) {
                // If the lock is busy, this task re-queues itself on the executor and keeps
                // retrying.
                if (lock.tryLock()) {
                    try {
                        delegate =
                            defaultTimeoutSupervisor.scheduleTimeout(task, timeout, unit);
                    } finally {
                        lock.unlock();
                    }
                } else {
                    // Another thread holds the lock, try again in the near future
                    defaultExecutor.execute(this);
                }
            }
        }

        @Override
        public synchronized void cancel() {
            // Both methods are synchronized, so cancel and run never interleave. Before
            // scheduling, cancel just records NO_OP; afterwards it forwards to the real timeout.
            if (delegate == null) {
                delegate = NO_OP;
            } else {
                delegate.cancel();
            }
        }
    }
}
