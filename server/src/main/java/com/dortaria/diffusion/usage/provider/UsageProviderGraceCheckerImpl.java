package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.usage.config.UsageProviderLinkConfiguration;
import com.dortaria.diffusion.utils.TimeUtils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Monitors how long usage provider has been retrying for. Logs a message when
 * the duration exceeds the {@link UsageProviderLinkConfiguration#getGraceInterval()}.
 * <p>
 * The checks are scheduled on a {@link ScheduledExecutorService}.
 *
 */
@ThreadSafe
public final class UsageProviderGraceCheckerImpl implements UsageProviderGraceChecker {

    private static final Logger LOG = I18nLogger.getLogger(UsageProviderGraceCheckerImpl.class);
    private static final long DEFAULT_CHECK_INTERVAL = 60L;

    /**
     * Length of time between grace period checks (in seconds)
     */
    public static final String GRACE_CHECK_INTERVAL_PROPERTY = "diffusion.usage.provider.grace.check.seconds";

    private final String theGraceString;
    private final long theGraceMillis;
    private final ScheduledExecutorService theExecutor;
    private final long theCheckInterval;

    @GuardedBy("this")
    private long theStartTime;

    @GuardedBy("this")
    private ScheduledFuture<?> theFuture;

    @GuardedBy("this")
    private final AtomicBoolean isChecking = new AtomicBoolean(false);

    /**
     * Constructor.
     *
     * @param linkConfiguration the configuration containing the grace period.
     * @param executor the scheduled executor service.
     */
    UsageProviderGraceCheckerImpl(
        final UsageProviderLinkConfiguration linkConfiguration,
        final ScheduledExecutorService executor) {

        final long graceInterval = linkConfiguration.getGraceInterval();
        final TimeUnit graceTimeUnit = linkConfiguration.getGraceUnit();
        // For example, a grace interval of 5 MINUTES gives 300000 milliseconds.
        theGraceMillis = graceTimeUnit.toMillis(graceInterval);
        theGraceString = TimeUtils.millisecondsToTimeString(theGraceMillis);
        theExecutor = executor;
        // The same value is used as both the initial delay and the period. The first check comes
        // one interval after start, so the warning can come up to one interval late.
        theCheckInterval = Long.getLong(GRACE_CHECK_INTERVAL_PROPERTY, DEFAULT_CHECK_INTERVAL);
    }

    @Override
    public synchronized void startChecking() {
        // Repeated starts neither reset the start time nor add another task.
        if (isChecking.compareAndSet(false, true)) {
            theStartTime = SystemTime.currentTimeMillis();
            theFuture =
                theExecutor.scheduleAtFixedRate(this::check,
                    theCheckInterval,
                    theCheckInterval,
                    TimeUnit.SECONDS);
        }
    }

    @Override
    public synchronized void stopChecking() {
        if (isChecking.compareAndSet(true, false)) {
            theFuture.cancel(true);
        }
    }

    @Override
    public void close() {
        // The compare-and-set stops a second cancel when stopChecking and close race.
        if (isChecking.compareAndSet(true, false)) {
            theFuture.cancel(true);
        }
    }

    /**
     * Check whether grace period has been exceeded. Once it has, logs a warning message and cancels the
     * periodic check.
     */
    private synchronized void check() {
        // After the warning the task is cancelled but isChecking stays true. It is logged once per
        // start, and startChecking does nothing until stopChecking is called.
        if (isChecking.get() && SystemTime.currentTimeMillis() > theStartTime + theGraceMillis) {
            // cancel(false) because this runs inside the scheduled task being cancelled.
            theFuture.cancel(false);
            LOG.warn("USAGE_PROVIDER_EXCEEDED_GRACE_PERIOD", theGraceString);
        }
    }

}
