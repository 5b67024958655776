/*
 * Runs a provider's tasks one at a time, in order, on a single named daemon thread, either at once
 * or after a delay in seconds. As a daemon, the thread does not keep the JVM running.
 */
package com.dortaria.diffusion.usage.provider;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link UsageProviderThread} on a daemon thread of its own.
 */
@ThreadSafe
final class UsageProviderThreadImpl implements UsageProviderThread {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "Diffusion usage provider");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable task, long afterSeconds) {
        // The delay is taken as whole seconds, so an afterSeconds of 30 runs the task thirty
        // seconds later.
        return executor.schedule(task, afterSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        // New tasks are refused after this, but tasks already submitted still run.
        executor.shutdown();
    }
}
