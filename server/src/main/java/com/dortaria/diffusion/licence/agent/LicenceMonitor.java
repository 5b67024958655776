/*
 * Schedules two repeating jobs on the shared background pool: an expiry check that runs daily from
 * the next UTC midnight and starts an asynchronous shutdown once the loader reports the licence
 * expired, and a licence reload check every minute. stop does nothing, so it cancels neither job.
 */
package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.Shutdown;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.repackaged.picocontainer.Startable;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Manage the timeouts on a licence.
 */
public final class LicenceMonitor implements Startable {
    private static final I18nLogger LOG = I18nLogger.getLogger(LicenceMonitor.class);

    private final ScheduledExecutorService executor;
    private final LicenceLoader loader;
    private final Shutdown shutdown;

    /**
     * Constructor.
     * @param loader
     *            the licence loader
     * @param shutdown
     *            the shutdown object
     * @param pools
     *            common thread pools
     */
    public LicenceMonitor(LicenceLoader loader, Shutdown shutdown, CommonThreadPools pools) {
        this.loader = loader;
        this.shutdown = shutdown;
        this.executor = pools.getBackgroundThreadPool();
    }

    @Override
    public void start() {
        // The first delay runs to the next UTC midnight; at 22:30 UTC that is 90 minutes, or
        // 5,400,000 ms, after which the check repeats every 86,400,000 ms.
        final OffsetDateTime nowUTC = OffsetDateTime.now(ZoneOffset.UTC);
        executor.scheduleAtFixedRate(() -> {
            if (loader.isExpired()) {
                final I18nLogger.Translation msg = //
                        I18nUtils.formatMessage("LICENSOR_STOPPING_DIFFUSION");
                LOG.error(msg);
                shutdown.shutdownAsync(msg.getText(), null);
            }
        }, Duration.between(nowUTC, nowUTC.toLocalDate().plusDays(1).atStartOfDay(ZoneOffset.UTC)).toMillis(),
                TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);

        // The response from each reload check is discarded here; the first run comes one minute
        // after start.
        executor.scheduleAtFixedRate(loader::reloadIfChanged, 1, 1, TimeUnit.MINUTES);
    }

    @Override
    public void stop() {
        // Ignore.
    }
}
