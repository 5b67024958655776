package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.io.nio.InboundTask;
import com.dortaria.diffusion.io.nio.SelectorOperations;
import com.dortaria.diffusion.timeout.TimeoutWheelImpl;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Monitors connection requests, timing out those that have taken "too long".
 *
 */
final class ConnectTimeoutMonitor {

    /**
     * Number of slots in the timeout wheel. It defaults to 32 (2 << 4) and can be overridden with
     * the system property.
     */
    private static final int TICKS_PER_WHEEL =
        Integer.getInteger("diffusion.connectiontimeoutwheel.size", 2 << 4);

    private final TimeoutWheelImpl wheel;
    private final long timeout;

    /**
     * Constructor.
     *
     * @param timeout the amount of time to wait before timing out a connection. May not be zero or negative.
     */
    ConnectTimeoutMonitor(long timeout) {
        this.timeout = timeout;
        // The tick length is the timeout split across the slots, using integer division. For
        // example, a 10000 ms timeout with 32 slots gives 312 ms ticks.
        this.wheel = new TimeoutWheelImpl(timeout / TICKS_PER_WHEEL, TICKS_PER_WHEEL);
    }

    /**
     * Starts the monitor.
     *
     * @param scheduler scheduler to drive the wheel
     * @param selector selector the to use to time out connections
     */
    void start(ScheduledExecutorService scheduler, SelectorOperations selector) {
        // Expired timeouts are handed to the selector through request() rather than run on the
        // scheduler thread.
        Runnable drainTask = wheel.createDrainer(x -> selector.request(s -> x.run()));
        // The drain period follows the wheel's own tick length, so the wheel is drained once per
        // tick.
        final long resolvedMillisecondsPerTick = wheel.millisecondsPerTick();
        scheduler.scheduleWithFixedDelay(drainTask::run, resolvedMillisecondsPerTick, resolvedMillisecondsPerTick, TimeUnit.MILLISECONDS);
    }

    /**
     * Adds a task for the monitor to time out if it hasn't been finished when the connect timeout
     * period has elapsed.
     *
     * @param task the task to add
     */
    void addTask(InboundTask task) {
        wheel.scheduleTimeout(now -> task.onConnectionTimeout(), timeout, TimeUnit.MILLISECONDS);
    }
}
