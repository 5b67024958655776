/*
 * Serves requests for ranges of entries from one monitored log, while the log is indexed
 * separately on a schedule. The package-private constructor stores the indexer and schedules its
 * performIndex once a second, starting at once; the public constructor resolves the log path from
 * configuration and uses the background pool. Each request checks the VIEW_SERVER permission,
 * rejects negative fields, and responds with whatever fetchEntries returns. An IOException is
 * reported as a failure through the callback.
 */
package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A service that reads portions of a text log and publishes the data.
 *
 */
@Immutable
public final class LogRetrievalService implements CommandService {

    private static final Logger LOG = I18nLogger.getLogger(LogRetrievalService.class);

    /**
     * Permissions required to retrieve log entries.
     */
    private static final ImmutableEnumSet VIEW_SERVER_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    /**
     * Used both by the scheduled task and by request threads, so the indexer must do its own
     * locking; IncrementalFileIndexer uses synchronized methods for this.
     */
    private final FileIndexer fileIndexer;

    /**
     * Creates the service and schedules indexing of the log once a second.
     *
     * @param fileIndexer
     *            the indexer for the log to be monitored
     * @param execService
     *            the executor used to run the indexing
     */
    LogRetrievalService(FileIndexer fileIndexer, ScheduledExecutorService execService) {
        this.fileIndexer = fileIndexer;

        // No initial delay, and with a fixed rate the runs never overlap. A request that arrives
        // before the first run finds an empty index and gets a response with no entries.
        execService.scheduleAtFixedRate(fileIndexer::performIndex, 0, 1, TimeUnit.SECONDS);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Began {}, logPath={}", getClass().getSimpleName(), fileIndexer.getPath());
        }
    }

    /**
     * Service constructor.
     *
     * @param config
     *            bootstrap configuration
     * @param serverConfig
     *            server configuration
     * @param threadPools
     *            thread pools providing the background executor
     */
    public LogRetrievalService(
        BootstrapConfig config, ServerConfig serverConfig, CommonThreadPools threadPools) {
        this(indexerForConfiguredPath(config, serverConfig), threadPools.getBackgroundThreadPool());
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
        AuthenticatedPrincipal principal,
        LogEntriesRequest request,
        ServiceCallback<LogEntriesResponse> callback) {
        // The permission is checked on every call before the request is examined.
        AccessControl.check(VIEW_SERVER_PERMISSIONS);

        try {
            // Negative values are rejected here, whereas the indexer would otherwise clamp them.
            // For example, firstEntry -5 fails instead of being read from entry 0.
            if (request.getEntryCount() < 0) {
                callback.fail(ErrorReason.COMMUNICATION_FAILURE, "entryCount < 0");
            } else if (request.getFirstEntry() < 0) {
                callback.fail(ErrorReason.COMMUNICATION_FAILURE, "firstEntry < 0");
            } else {
                // An oversized range is not rejected; the indexer clamps it. For example, first 90
                // with count 50 on a 100-entry index returns 10 entries.
                callback.respond(fileIndexer.fetchEntries(request));
            }
        } catch (IOException ex) {
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, ex.toString());
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(Object principal, Object request, ServiceCallback callback) {
        AccessControl.check(VIEW_SERVER_PERMISSIONS);
        // A wrong argument type causes a ClassCastException, and the typed overload checks the
        // permission again.
        onRequest((AuthenticatedPrincipal) principal, (LogEntriesRequest) request, callback);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    private static FileIndexer indexerForConfiguredPath(BootstrapConfig config, ServerConfig serverConfig) {
        // The log is resolved under the Diffusion home, then the default log directory, then the
        // monitored log name. By Path.resolve, an absolute later segment replaces everything
        // before it.
        return IncrementalFileIndexer.forPath(config.getDiffusionHome().resolve(serverConfig.getDefaultLogDirectory()).resolve(serverConfig.getConsoleMonitoredLog()));
    }
}
