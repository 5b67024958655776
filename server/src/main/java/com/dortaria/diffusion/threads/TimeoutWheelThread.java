/*
 * A thread that carries its own two-tier timeout wheel, a fine wheel plus a coarse tier added to
 * it. Callers schedule timeouts through the coarse supervisor. postStart schedules a periodic
 * drainer on a background executor that hands work to the given executor, and preStop cancels it.
 * postStart must run before preStop, or drainTask is still null.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.timeout.TimeoutWheelImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocalThread;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Used in conjunction with execution pools to add a timeout wheel to each pool.
 */
final class TimeoutWheelThread extends FastThreadLocalThread {
    private static final int FINE_TIMEOUT_WHEEL_TICKS =
        Integer.getInteger("diffusion.threadtimeoutwheel.size", 256);
    private static final int MILLISECONDS_PER_TICK =
        Integer.getInteger("diffusion.threadtimeoutwheel.tickms", 128);
    private static final int COARSE_TIMEOUT_WHEEL_TICKS =
        Integer.getInteger("diffusion.coarsethreadtimeoutwheel.size", 256);

    /**
     * Defaults are 128 ms per tick and 256 ticks, each overridable by system property.
     */
    private final TimeoutWheelImpl fine = new TimeoutWheelImpl(
        MILLISECONDS_PER_TICK,
        FINE_TIMEOUT_WHEEL_TICKS);
    private final TimeoutSupervisor coarse = fine.addTier(COARSE_TIMEOUT_WHEEL_TICKS);

    private volatile ScheduledFuture<?> drainTask;

    TimeoutWheelThread(Runnable runnable, String name) {
        super(runnable, name);
    }

    /**
     * Hands out the tier created by addTier, not the fine wheel itself.
     */
    TimeoutSupervisor getTimeoutSupervisor() {
        return coarse;
    }

    void postStart(ScheduledExecutorService background, Executor executor) {
        // Uses the wheel's own resolved tick length, not the constant, so the drain period matches
        // the wheel.
        final long resolvedMillisecondsPerTick = fine.millisecondsPerTick();
        drainTask = background.scheduleWithFixedDelay(
            fine.createDrainer(executor),
            resolvedMillisecondsPerTick,
            resolvedMillisecondsPerTick,
            TimeUnit.MILLISECONDS);
    }

    void preStop() {
        // Passing false lets a drain already running finish instead of interrupting it.
        drainTask.cancel(false);
    }

    TimeoutWheelImpl timeoutWheel() {
        return fine;
    }
}
