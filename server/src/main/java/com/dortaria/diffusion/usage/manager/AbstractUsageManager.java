package com.dortaria.diffusion.usage.manager;

import static com.dortaria.diffusion.usage.snapshot.SampleSnapshotType.SNAPSHOT_PERIODIC;
import static com.dortaria.diffusion.usage.snapshot.SampleSnapshotType.SNAPSHOT_SHUTDOWN;
import static com.dortaria.diffusion.usage.snapshot.SampleSnapshotType.SNAPSHOT_START_UP;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.usage.config.UsagePeriodicConfig;
import com.dortaria.diffusion.usage.service.UsageSnapshotService;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshotType;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotCreator;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Usage manager base implementation. Provides functionality to:
 * <ul>
 *     <li>
 *         save a usage snapshot of type {@link SampleSnapshotType#SNAPSHOT_START_UP} upon start-up;
 *     </li>
 *     <li>
 *         save usage snapshot(s) of type {@link SampleSnapshotType#SNAPSHOT_PERIODIC} periodically (between start-up
 *         and shutdown);
 *     </li>
 *     <li>
 *         save a usage snapshot of type {@link SampleSnapshotType#SNAPSHOT_SHUTDOWN} upon shutdown.
 *     </li>
 * </ul>
 * A single instance of this class may be started-up and shutdown once only.
 */
@ThreadSafe
abstract class AbstractUsageManager implements UsageManager {

    private static final Logger LOG = I18nLogger.getLogger(AbstractUsageManager.class);
    /**
     * Delay before the first periodic snapshot. scheduleAtFixedRate uses one unit for both delay
     * and period, so this is 1 of the configured periodic unit, not 1 second.
     */
    protected static final int PERIODIC_INITIAL = 1;

    /**
     * Start-up and shutdown each have their own flag so each runs at most once per instance.
     * Calling shutdown first does not stop a later startUp.
     */
    private final AtomicBoolean startUpInvoked = new AtomicBoolean(false);
    private final AtomicBoolean shutDownInvoked = new AtomicBoolean(false);
    private final ScheduledExecutorService scheduledExecutorService;
    private final UsageSnapshotCreator usageSnapshotCreator;
    private final UsageSnapshotService usageSnapshotService;
    private final UsagePeriodicConfig usagePeriodicConfig;

    /**
     * Written by startUp and read by shutdown, both under this monitor. It stays null if shutdown
     * runs before any startUp.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> scheduledPeriodicFuture;

    /**
     * Constructor with mandatory arguments.
     *
     * @param scheduledExecutorService the {@link ScheduledExecutorService scheduled executor service}
     * @param usageSnapshotCreator the {@link UsageSnapshotCreator usage snapshot creator}
     * @param usageSnapshotService the {@link UsageSnapshotService usage snapshot service}
     * @param usagePeriodicConfig the {@link UsagePeriodicConfig usage periodic configuration}
     */
    AbstractUsageManager(
        ScheduledExecutorService scheduledExecutorService,
        UsageSnapshotCreator usageSnapshotCreator,
        UsageSnapshotService usageSnapshotService,
        UsagePeriodicConfig usagePeriodicConfig
    ) {
        this.scheduledExecutorService = Objects.requireNonNull(scheduledExecutorService);
        this.usageSnapshotCreator = Objects.requireNonNull(usageSnapshotCreator);
        this.usageSnapshotService = Objects.requireNonNull(usageSnapshotService);
        this.usagePeriodicConfig = Objects.requireNonNull(usagePeriodicConfig);
    }

    @Override
    public final void startUp() {
        // Only the first call gets past this; later calls return without scheduling anything.
        if (startUpInvoked.compareAndSet(false, true)) {
            // The future is assigned under the same lock shutdown reads it under, so shutdown sees
            // it once startUp has released the lock.
            synchronized (this) {
                // save snapshot of type {@link SampleSnapshotType#SNAPSHOT_START_UP}
                scheduledExecutorService.execute(this::saveStartUp);

                // save snapshot(s) of type {@link SampleSnapshotType#SNAPSHOT_PERIODIC}
                scheduledPeriodicFuture = scheduledExecutorService.scheduleAtFixedRate(
                    this::periodic,
                    PERIODIC_INITIAL,
                    usagePeriodicConfig.getPeriodicInterval(),
                    usagePeriodicConfig.getPeriodicUnit()
                );
            }
        }
    }

    /**
     * Runs on the executor, so startUp returns without waiting for the start-up snapshot to be
     * saved.
     */
    private void saveStartUp() {
        usageSnapshotService.save(
            usageSnapshotCreator.apply(SNAPSHOT_START_UP)
        ).whenComplete(
            (notUsed, ex) -> {
                // A failed save is only logged. Nothing is rethrown and nothing retries.
                if (ex != null && LOG.isErrorEnabled()) {
                    LOG.error("USAGE_SNAPSHOT_SAVE_FAILED", SNAPSHOT_START_UP, ex.getMessage());
                }
            }
        );
    }

    /**
     * This only starts the save and returns, so a slow save can still be running when the next
     * period begins. Failures are logged rather than thrown because any exception escaping a
     * fixed-rate task stops all later runs.
     */
    private void periodic() {
        usageSnapshotService.save(
            usageSnapshotCreator.apply(SNAPSHOT_PERIODIC)
        ).whenComplete(
            (notUsed, ex) -> {
                if (ex != null && LOG.isErrorEnabled()) {
                    LOG.error("USAGE_SNAPSHOT_SAVE_FAILED", SNAPSHOT_PERIODIC, ex.getMessage());
                }
            }
        );
    }

    @Override
    public final void shutdown() {
        if (shutDownInvoked.compareAndSet(false, true)) {
            synchronized (this) {
                if (scheduledPeriodicFuture != null) {
                    // The future is cancelled before the shutdown snapshot is taken, so no new
                    // periodic run starts after it. Passing true also interrupts a run in
                    // progress.
                    scheduledPeriodicFuture.cancel(true);
                }
            }

            // This blocks the calling thread for up to 10 seconds. On timeout, interruption or a
            // failed save only a warning is logged and shutdown still returns normally. A shutdown
            // snapshot is saved even if startUp was never called.
            try {
                // save snapshot of type {@link SampleSnapshotType#SNAPSHOT_SHUTDOWN}
                usageSnapshotService.save(
                    usageSnapshotCreator.apply(SNAPSHOT_SHUTDOWN)
                ).get(10, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("USAGE_SNAPSHOT_SAVE_FAILED", SNAPSHOT_SHUTDOWN, ex.getMessage());
                }
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * True only after startUp and before shutdown. Once shutdown has been called it stays false.
     */
    @GuardedBy("caller")
    protected boolean isRunning() {
        return startUpInvoked.get() && !shutDownInvoked.get();
    }

    protected final ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    protected final UsagePeriodicConfig getUsagePeriodicConfig() {
        return usagePeriodicConfig;
    }

}
