/*
 * Appends one line of session statistics a day to a ConnectionCount file in the server's log
 * directory, and runs the periodic statistics logging and peak resets on the shared background
 * pool. The constructor makes sure the directory and file exist and that the file is writable,
 * failing with IOException otherwise. start schedules a daily task, which first runs one minute
 * after the next UTC midnight; it writes the line and then clears the daily figures in
 * SessionCountsImpl. stop writes one more line. rescheduleOutput and rescheduleReset each replace
 * their own task under the instance lock, so concurrent frequency changes cannot leave two tasks
 * running.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.repackaged.picocontainer.Startable;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * See {@link SessionCountsService}.
 */
public final class SessionCountsServiceImpl
    implements Startable, SessionCountsService {

    /** Standard logger for the class */
    private static final Logger LOG =
        I18nLogger.getLogger(SessionCountsServiceImpl.class);

    /** The location of the daily connection count file */
    private final Path connectionCountFile;

    /**
     * Source of the text of each daily line and target of both the daily and the periodic resets.
     */
    private final SessionCountsImpl sessionCounts;

    /** Background thread pool for scheduling logging and reset */
    private final ScheduledExecutorService backgroundThreadPool;

    /**
     * The periodic logging task, or null when none is scheduled; only rescheduleOutput changes it,
     * while holding the instance lock.
     */
    @GuardedBy("this") private ScheduledFuture<?> outputTask;

    /**
     * The periodic peak-reset task, or null when none is scheduled; only rescheduleReset changes
     * it, while holding the instance lock.
     */
    @GuardedBy("this") private ScheduledFuture<?> resetTask;

    /**
     * Constructor.
     */
    public SessionCountsServiceImpl(
            BootstrapConfig bootstrapConfig,
            ServerConfig serverConfig,
            SessionCountsImpl sessionCounts,
            CommonThreadPools threadPools) throws IOException {

        this.sessionCounts = sessionCounts;
        this.backgroundThreadPool = threadPools.getBackgroundThreadPool();

        final String defaultLogDirectory = serverConfig.getDefaultLogDirectory();
        // An absolute log directory is used as it is, while a relative one is taken from the
        // Diffusion home directory.
        final Path resolved =
            bootstrapConfig.getDiffusionHome().resolve(defaultLogDirectory);
        connectionCountFile = resolved.resolve("ConnectionCount");

        try {
            if (!Files.isDirectory(resolved)) {
                Files.createDirectories(resolved);
            }

            if (!Files.exists(connectionCountFile)) {
                Files.createFile(connectionCountFile);
            }
            else if (!Files.isWritable(connectionCountFile)) {
                // An existing file that cannot be written is treated like a failed creation, so
                // the same warning is logged before the exception is rethrown.
                throw new IOException(connectionCountFile + " is not writeable");
            }
        }
        catch (IOException e) {
            LOG.warn(
                "CLIENT_STATS_FILE_UPDATE_FAILURE",
                connectionCountFile);

            // Rethrowing makes construction fail instead of producing a service whose later writes
            // would all fail.
            throw e;
        }
    }

    @Override
    public void start() {
        // The line is written before resetDaily so that it reports the cumulative count and peak
        // for the day that has just ended.
        Runnable dailyTask = () -> {
            printDailyStats();
            sessionCounts.resetDaily();
        };

        final OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // For example, at 22:30 UTC the delay until 00:01 UTC is 1 h 31 min, which is 5,460,000
        // ms.
        final Duration firstMinuteAfterMidnight =
            java.time.Duration.between(
                now,
                now.toLocalDate().plusDays(1).atStartOfDay(ZoneOffset.UTC).plusMinutes(1));
        // A fixed rate with a one-day period keeps later runs at the same time of day, instead of
        // letting them drift by the time each run takes.
        backgroundThreadPool.scheduleAtFixedRate(
            dailyTask,
            firstMinuteAfterMidnight.toMillis(),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        LOG.info("CLIENT_STATS_WRITE_ON_SHUTDOWN");
        // This final line is not followed by resetDaily.
        printDailyStats();
    }

    private void printDailyStats() {
        // CREATE with APPEND writes to the end of the file and recreates it if it was removed
        // after construction; the writer is closed after every line.
        try (
            OutputStreamWriter writer = new OutputStreamWriter(
                Files.newOutputStream(
                    connectionCountFile,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND),
                CharsetUtils.UTF8)) {

            writer.append(sessionCounts.dailyStats());
            writer.flush();
        }
        catch (IOException ex) {
            // The failure is only logged, because an exception thrown from a scheduled run would
            // stop the executor from running that task again.
            LOG.warn(
                "CLIENT_STATS_FILE_UPDATE_FAILURE",
                connectionCountFile,
                ex);
        }
    }

    @Override
    public void rescheduleOutput(
            long period,
            ClientConnectionStatisticsMXBean mbean) {

        synchronized (this) {
            final ScheduledFuture<?> oldTask = outputTask;
            if (oldTask != null) {
                // cancel(false) lets a run that is in progress finish.
                oldTask.cancel(false);
            }
            // Don't schedule periodic logging unless this is enabled
            if (period > 0 && LOG.isInfoEnabled()) {
                // Whether INFO logging is enabled is checked only here, so enabling it later has
                // no effect until the next reschedule; the bean's current state is passed to each
                // log call.
                outputTask = this.backgroundThreadPool.scheduleWithFixedDelay(
                    () -> LOG.info("CLIENT_STATS_STATISTICS", mbean),
                    period,
                    period,
                    TimeUnit.MILLISECONDS);
            }
            else {
                // A null task tells the next call that there is nothing to cancel.
                outputTask = null;
            }
        }
    }

    @Override
    public void rescheduleReset(long period) {
        synchronized (this) {
            final ScheduledFuture<?> oldTask = resetTask;
            if (oldTask != null) {
                oldTask.cancel(false);
            }
            // Don't schedule periodic reset unless a period is set
            if (period > 0) {
                // Each run sets the peak concurrent count back to the number of sessions active at
                // that moment.
                resetTask = this.backgroundThreadPool.scheduleWithFixedDelay(
                    sessionCounts::reset,
                    period,
                    period,
                    TimeUnit.MILLISECONDS);
            }
            else {
                resetTask = null;
            }
        }
    }
}
