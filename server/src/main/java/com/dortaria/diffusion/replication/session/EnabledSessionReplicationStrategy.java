/*
 * Replicates client sessions through a Hazelcast-backed SessionReplicationService, passing
 * creation, recovery, property and selection updates to it with the session id and token.
 * Replicated entries are removed only after start() has been called. That call registers a close
 * listener that deletes a closed client's entry, either at once or after the failover timeout. It
 * also registers a master-only membership listener that removes all of a departed member's
 * sessions after a delay. When the service reports a failover, the local client for that session
 * is closed with reason FAILED_OVER.
 */
package com.dortaria.diffusion.replication.session;

import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.replication.SessionReplicationService;
import com.dortaria.diffusion.replication.hazelcast.HzSessionReplicationService;
import com.dortaria.diffusion.replication.session.recover.SessionRecoveryResult;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session replication strategy for use when session replication is enabled.
 */
@ThreadSafe
public final class EnabledSessionReplicationStrategy implements SessionReplicationStrategy, Startable {

    private static final Logger LOG = LoggerFactory.getLogger(EnabledSessionReplicationStrategy.class);

    /**
     * Defaults to 30000 ms and can be overridden by the system property; a missing or non-numeric
     * value keeps the default.
     */
    private static final long FAILOVER_TIMEOUT = Long.getLong(
        "diffusion.replication.failover.timeout",
        TimeUnit.SECONDS.toMillis(30));

    private final SessionReplicationService service;
    private final ClusterService clusterService;
    private final ScheduledExecutorService backgroundThreadPool;
    private final long failedServerSessionKeepAlive;
    private final ClientSessions clientSessions;

    /**
     * Constructor.
     */
    public EnabledSessionReplicationStrategy(
        ServerConfig serverConfig,
        CommonThreadPools threadPools,
        HazelcastInstance hz,
        ClusterService clusterService,
        ClientSessions clientSessions) {

        // Takes the largest reconnect keep-alive across all connectors; with no reconnect config
        // at all it stays 0. For example, keep-alives of 10000 and 60000 give 60000. It is later
        // added to a millisecond delay, so it is treated as milliseconds.
        long maxReconnectTimeout = 0L;
        for (SessionConfig connectorConfig : serverConfig.getConnectors()) {
            ReconnectConfig reconnect = connectorConfig.getReconnect();
            if (reconnect != null) {
                maxReconnectTimeout = Math.max(reconnect.getKeepAlive(), maxReconnectTimeout);
            }
        }

        SessionReplicationService.FailoverListener listener = (sessionId) -> {
            // Returns null when the failed-over session is not connected to this server, in which
            // case there is nothing to close.
            InternalClient client = clientSessions.getInternalClient(sessionId);
            if (client != null) {
                client.close(ClientCloseReason.FAILED_OVER, null);
            }
        };

        this.service = new HzSessionReplicationService(hz, listener);
        this.clusterService = clusterService;
        this.clientSessions = clientSessions;
        this.backgroundThreadPool = threadPools.getBackgroundThreadPool();
        this.failedServerSessionKeepAlive = maxReconnectTimeout;
    }

    /**
     * Takes a ready-made service and keep-alive directly, skipping the connector scan and the
     * Hazelcast setup.
     */
    EnabledSessionReplicationStrategy(
        SessionReplicationService sessionService,
        ClusterService clusterService,
        ClientSessions clientSessions,
        CommonThreadPools threadPools,
        long failedServerSessionKeepAlive) {

        this.service = sessionService;
        this.clusterService = clusterService;
        this.clientSessions = clientSessions;
        this.backgroundThreadPool = threadPools.getBackgroundThreadPool();
        this.failedServerSessionKeepAlive = failedServerSessionKeepAlive;
    }

    @Override
    public CompletableFuture<Void> createSession(ClientInfo clientInfo, CompletionStage<?> handshake) {
        return service.add(clientInfo, handshake);
    }

    private void deleteSession(InternalClient client) {
        // Both the id and the token are passed, so the service can identify the exact replicated
        // entry.
        service.remove(client.getSessionId(), client.getSessionToken());
    }

    @Override
    public Optional<ScopedTopicSelections> recover(ClientInfo newInfo, ClientInfo oldInfo) {
        // The missing check must come first, because SessionMissingResult.getSelections throws
        // IllegalStateException.
        SessionRecoveryResult result = service.assignUpdateAndRecover(newInfo, oldInfo);

        if (result.isSessionMissing()) {
            return Optional.empty();
        }

        return Optional.of(result.getSelections());
    }

    @Override
    public ClientInfo getClientInfo(SessionToken sessionToken) {
        return service.getClientInfo(sessionToken);
    }

    @Override
    public void start() {
        LOG.debug("Starting Session Replication");

        // A recoverable close delays deletion by FAILOVER_TIMEOUT, so the replicated entry stays
        // available for recovery during that window. Any other close reason deletes it
        // immediately.
        clientSessions.addCloseListener((client, reason) -> {
            if (reason.isClusteringRecoverable()) {
                // Recoverable sessions are only deleted once the failover timeout has passed
                backgroundThreadPool.schedule(() -> {
                    deleteSession(client);
                }, FAILOVER_TIMEOUT, TimeUnit.MILLISECONDS);
            } else {
                deleteSession(client);
            }
        });

        clusterService.addMasterOnlyMembershipListener(new ClusterService.ClusterMembershipListener() {
            @Override
            public void onMemberJoin(ClusterMember clusterMember) {
                // do nothing
            }

            @Override
            public void onMemberLeave(ClusterMember clusterMember) {
                // Waits the reconnect keep-alive plus the failover timeout before removing the
                // departed member's sessions. With a 60000 ms keep-alive and the default timeout,
                // that is 90000 ms.
                backgroundThreadPool.schedule(
                    () -> service.removeAllSessions(clusterMember),
                    failedServerSessionKeepAlive + FAILOVER_TIMEOUT, TimeUnit.MILLISECONDS);
            }
        });
    }

    @Override
    public void stop() {}

    @Override
    public void updateSessionProperties(
        InternalClient session,
        Map<String, String> sessionProperties) {

        service.updateSessionProperties(session.getSessionId(), session.getSessionToken(), sessionProperties);
    }

    @Override
    public void onSelection(
        SessionId sessionId,
        SessionToken sessionToken,
        String scope,
        InternalTopicSelector selection,
        TopicSelection.Type selectionType) {

        service.updateSelections(sessionId, sessionToken, scope, selection, selectionType);
    }

    @Override
    public void onRemoveSelectionFromAllScopes(
        SessionId sessionId,
        SessionToken sessionToken,
        InternalTopicSelector selector) {

        service.removeSelectionFromAllScopes(sessionId, sessionToken, selector);
    }

}
