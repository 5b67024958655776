/*
 * Answers requests for historical log entries by reading an indexed server log file. The public
 * constructor builds the log file's path and passes an indexer for it, with the background pool,
 * to the package constructor. That constructor starts re-indexing at once and then every second.
 * Requests are checked for negative values and then answered on the calling thread from the
 * indexer. Argument and I/O failures come back as failed futures instead of being thrown.
 */
package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A service used to retrieve historical log entries.
 */
@Immutable
public final class LogRetrievalService implements Service {

    private static final Logger LOG = I18nLogger.getLogger(LogRetrievalService.class);
    private final FileIndexer fileIndexer;

    /**
     * Create a new instance of {@link LogRetrievalService}.
     *
     * @param fileIndexer the indexer for the server's current log.
     * @param execService the executor service to use to schedule tasks for running the indexing task on the specified
     *                    file.
     */
    /* package */ LogRetrievalService(
        FileIndexer fileIndexer,
        ScheduledExecutorService execService) {

        this.fileIndexer = fileIndexer;

        // Starts with no delay, then runs once a second. Under fixed-rate scheduling a slow run
        // delays the next one but never overlaps it, and a run that throws stops all later runs.
        execService.scheduleAtFixedRate(
            fileIndexer::performIndex,
            0,
            1,
            TimeUnit.SECONDS);

        if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Began {}, logPath={}", getClass().getSimpleName(),
                fileIndexer.getPath());
        }
    }

    /**
     *
     * @param config the config
     * @param serverConfig the server config
     * @param threadPools the threads
     */
    public LogRetrievalService(BootstrapConfig config, ServerConfig serverConfig, CommonThreadPools threadPools) {
        this(
            constructConfiguredPath(config, serverConfig),
            threadPools.getBackgroundThreadPool());
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage<LogEntriesResponse> onRequest(
        AuthenticatedPrincipal authenticatedUser,
        LogEntriesRequest request) {

        try {
            // Both checks run before the indexer is touched, so a negative value never reaches
            // fetchEntries. Zero passes both checks.
            if(request.getEntryCount() < 0L) {
                return CompletableFuture.failedFuture(
                    new IllegalArgumentException("entryCount < 0"));
            }

            if(request.getFirstEntry() < 0L) {
                return CompletableFuture.failedFuture(
                    new IllegalArgumentException("firstEntry < 0"));
            }

            // The future is already complete when it is returned, because fetchEntries runs
            // synchronously on the caller's thread.
            return CompletableFuture.completedFuture(fileIndexer.fetchEntries(request));
        }
        catch(IOException ioe){
            return CompletableFuture.failedFuture(ioe);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Resolves the log directory against the home directory, then the monitored log name against
     * that. For example, home /opt/d, directory logs and file server.log give
     * /opt/d/logs/server.log. An absolute directory replaces the home part entirely.
     */
    private static FileIndexer constructConfiguredPath(BootstrapConfig config, ServerConfig serverConfig) {

        return IncrementalFileIndexer.forPath(
            config.getDiffusionHome()
                .resolve(serverConfig.getDefaultLogDirectory())
                .resolve(serverConfig.getConsoleMonitoredLog()));
    }
}
