/*
 * Shares a scheduled executor owned elsewhere and passes each call through to it. Only fixed-rate
 * and fixed-delay tasks are changed on the way: they are wrapped by logging so that a runtime
 * exception in one run is logged instead of ending the schedule. Shutdown calls throw, while
 * status and termination queries report the delegate's own state.
 */
package com.dortaria.diffusion.util.concurrent.threads;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares a scheduled executor owned elsewhere. Exceptions thrown by periodic tasks are logged
 * and do not stop later runs, and the executor can't be shut down through this wrapper: its
 * owner does that.
 */
@ThreadSafe
public final class SafeScheduledExecutorService
    extends AbstractExecutorService implements ScheduledExecutorService {

    private static final Logger LOG = LoggerFactory.getLogger(SafeScheduledExecutorService.class);

    private final ScheduledExecutorService theDelegate;

    /**
     * Constructor.
     *
     * @param delegate the executor to share
     */
    public SafeScheduledExecutorService(ScheduledExecutorService delegate) {
        theDelegate = delegate;
    }

    /**
     * Catches only RuntimeException. A failed run is logged under the command's toString and the
     * periodic schedule goes on; an Error still escapes and, under the ScheduledExecutorService
     * contract, stops later runs.
     */
    private static Runnable logging(Runnable command) {
        return () -> {
            try {
                command.run();
            }
            catch (RuntimeException e) {
                LOG.error("Periodic task {} failed", command, e);
            }
        };
    }

    /**
     * The submit and invokeAll methods inherited from AbstractExecutorService wrap tasks in
     * futures and hand them to this method, so those tasks run on the delegate too.
     */
    @Override
    public void execute(Runnable command) {
        theDelegate.execute(command);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        // One-shot tasks are not wrapped, so their exceptions stay in the returned future as
        // usual.
        return theDelegate.schedule(command, delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return theDelegate.schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(
        Runnable command, long initialDelay, long period, TimeUnit unit) {
        return theDelegate.scheduleAtFixedRate(logging(command), initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(
        Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return theDelegate.scheduleWithFixedDelay(logging(command), initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
        // Throws instead of doing nothing, so a caller that tries to stop the shared executor
        // fails at once.
        throw new IllegalStateException("This executor is shut down by its owner");
    }

    @Override
    public List<Runnable> shutdownNow() {
        throw new IllegalStateException("This executor is shut down by its owner");
    }

    @Override
    public boolean isShutdown() {
        // Reports the owner's state, so a shutdown by the owner shows here.
        return theDelegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return theDelegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return theDelegate.awaitTermination(timeout, unit);
    }
}
