/*
 * Keeps a cluster-wide record of client sessions in a Hazelcast distributed map keyed by session
 * token, each record tagged with the UUID of the member serving it. Changes such as adding a
 * session, updating selections or properties, and removing sessions are sent to the map as entry
 * processors through submitToKey, executeOnKey or executeOnEntries. When a session reconnects
 * here, assignUpdateAndRecover moves its record to this member and publishes the session id on a
 * topic named after the previous owner's UUID. Each instance listens on its own UUID topic and
 * passes such ids to the failover listener. Hazelcast shutdown is logged at debug level rather
 * than thrown, so callers get null, a completed future or a missing-session result.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.SessionReplicationService;
import com.dortaria.diffusion.replication.hazelcast.sessions.ApplyRemoveSelectionFromAllScopes;
import com.dortaria.diffusion.replication.hazelcast.sessions.ApplySelectionEvent;
import com.dortaria.diffusion.replication.hazelcast.sessions.GetClientInfo;
import com.dortaria.diffusion.replication.hazelcast.sessions.RemoveIfAssignedToServer;
import com.dortaria.diffusion.replication.hazelcast.sessions.ReplicateSession;
import com.dortaria.diffusion.replication.hazelcast.sessions.UpdateSessionProperties;
import com.dortaria.diffusion.replication.session.recover.SessionMissingResult;
import com.dortaria.diffusion.replication.session.recover.SessionNeedsUpdateResult;
import com.dortaria.diffusion.replication.session.recover.SessionRecoveryResult;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;

/**
 * A service to replicate client data over the hazelcast grid.
 */
public final class HzSessionReplicationService implements SessionReplicationService {

    private static final Logger LOG = I18nLogger.getLogger(HzSessionReplicationService.class);
    /**
     * Key on which the clients are stored in HZ.
     */
    public static final String CLIENTS = "df.hz.c";

    /**
     * This member's UUID is written into the records this member stores and names the topic it
     * receives failover notices on.
     */
    private final ClusterMember localMember;
    /**
     * A distributed map under the CLIENTS name, so every member that calls getMap with that name
     * sees the same entries.
     */
    private final IMap<SessionToken, SessionData> sessions;
    /**
     * Kept so that assignUpdateAndRecover can look up another member's topic by UUID.
     */
    private final HazelcastInstance hz;

    /**
     * Construct.
     *
     * @param hz the hazelcast instance
     * @param failoverListener for notifications of completed failovers
     */
    public HzSessionReplicationService(
            HazelcastInstance hz,
            SessionReplicationService.FailoverListener failoverListener) {
        this.hz = hz;
        sessions = hz.getMap(CLIENTS);
        localMember = new HazelcastClusterMember(hz.getCluster().getLocalMember());
        // Another member publishes a SessionId on this topic after taking over one of this
        // member's sessions; the message object is cast back to SessionId before being handed on.
        hz
            .getTopic(localMember.getUuid())
            .addMessageListener(message -> failoverListener.onFailoverComplete(
                (SessionId) message.getMessageObject()));
    }

    @Override
    public CompletableFuture<Void> add(ClientInfo clientInfo, CompletionStage<?> handshake) {
        // Captured so that the logging lambdas can name the session.
        final SessionId sid = clientInfo.getSessionId();
        try {
            // Any store failure is logged and mapped to null, so a failed store still completes
            // result normally; only a handshake failure can complete it exceptionally.
            final CompletableFuture<Void> result =
                    sessions.<Void>submitToKey(clientInfo.getSessionToken(),
                        new ReplicateSession(new SessionData(
                            clientInfo,
                            localMember.getUuid())))
                            .exceptionally(t -> {
                                // ignore if member is shutting down
                                if (t instanceof HazelcastInstanceNotActiveException
                                    || t.getCause() instanceof HazelcastInstanceNotActiveException) {
                                    LOG.debug("Hazelcast has been shutdown, unable to replicate session {}", sid, t);
                                }
                                else {
                                    LOG.error("CLUSTERING_SESSION_REPLICATION_STORE_SESSION_FAILED", sid, t);
                                }
                                return null;
                            })
                            .toCompletableFuture();

            // If the handshake fails first, result completes exceptionally with the handshake's
            // error. completeExceptionally returns false once the store has finished, so the
            // timeout message is logged only when the handshake failure got there first.
            handshake.whenComplete((o, t) -> {
                if (t != null) {
                    if (result.completeExceptionally(t)) {
                        LOG.debug("Connection of session {} timed out before session data was stored in the data grid", sid);
                    }
                }
            });

            return result;
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to replicate session {}", sid, e);
            return ConcurrencyUtilities.nullCompletedFuture();
        }
    }

    @Override
    public void updateSelections(
            final SessionId sessionId,
            SessionToken sessionToken,
            final String selectionScope,
            InternalTopicSelector selector,
            TopicSelection.Type selectionType) {
        try {
            // Fire and forget: the returned future is not kept, so callers never learn of a
            // failure, which is only logged. The false returned by the handler is never read.
            sessions.submitToKey(sessionToken, new ApplySelectionEvent(selectionScope, selector, selectionType))
                .exceptionally(t -> {
                    LOG.error("CLUSTERING_SESSION_REPLICATION_UPDATE_SELECTIONS_FAILED", sessionId, t);
                    return false;
                });
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to update selections for {}", sessionId, e);
        }
    }

    @Override
    public void removeSelectionFromAllScopes(
            final SessionId sessionId,
            SessionToken sessionToken, InternalTopicSelector selector) {
        try {
            // Fire and forget in the same way as updateSelections, with a processor that is given
            // only the selector and no scope.
            sessions.submitToKey(sessionToken, new ApplyRemoveSelectionFromAllScopes(selector))
                .exceptionally(t -> {
                    LOG.error("CLUSTERING_SESSION_REPLICATION_UPDATE_SELECTIONS_FAILED", sessionId, t);
                    return false;
                });
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to update selections for {}", sessionId, e);
        }
    }

    @Override
    public void remove(SessionId sessionId, SessionToken sessionToken) {
        try {
            // Runs synchronously, unlike the selection updates, and passes the local member to the
            // processor.
            sessions.executeOnKey(sessionToken,
                new RemoveIfAssignedToServer(localMember));
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to remove", e);
        }
        catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_REMOVE_SESSION_FAILED", sessionId, e);
        }
    }

    @Override
    public ClientInfo getClientInfo(SessionToken sessionToken) {
        try {
            // Returns whatever the processor yields for the token; each of the caught failures
            // falls through to null instead.
            return sessions.executeOnKey(sessionToken, new GetClientInfo());
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to get client info", e);
        }
        catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_LOOKUP_SESSION_BY_TOKEN_FAILED", e);
        }
        return null;
    }

    @Override
    public void removeAllSessions(final ClusterMember clusterMember) {
        LOG.debug("Removing clients that were connected to {}", clusterMember);

        try {
            // The processor is applied to every entry in the map across the cluster, with the
            // given member rather than the local one.
            sessions.executeOnEntries(new RemoveIfAssignedToServer(clusterMember));
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to remove sessions", e);
        }
        catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_REMOVE_SERVER_FAILED", e);
        }
    }

    /**
     * Update the client session properties.
     * <p>
     * This is a best efforts update, replication failures will be logged.
     *
     * @param sessionId the sid of the user to update
     * @param sessionToken the sessionToken of the user to update
     * @param properties the properties to apply
     */
    @Override
    public void updateSessionProperties(
            final SessionId sessionId,
            SessionToken sessionToken,
            final Map<String, String> properties) {
        try {
            // The processor's result is unboxed to a boolean; false is reported as a missing
            // session rather than as a failure.
            final boolean updated =
                (Boolean)sessions.executeOnKey(
                    sessionToken,
                    new UpdateSessionProperties(properties));

            if (!updated) {
                LOG.error("CLUSTERING_SESSION_REPLICATION_UPDATE_MISSING_SESSION", sessionId);
            }
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to update session properties", e);
        }
        catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_UPDATE_FAILED", sessionId);
        }
    }

    @Override
    public SessionRecoveryResult assignUpdateAndRecover(
            ClientInfo clientInfo,
            ClientInfo oldClientInfo) {

        final InternalSessionId sessionId = clientInfo.getSessionId();

        try {
            // Remove old data and store it again assigned to this server.
            final SessionData oldData =
                sessions.remove(oldClientInfo.getSessionToken());

            // No record under the old token means there is nothing to carry over, and the caller
            // is told the session is missing.
            if (oldData == null) {
                return SessionMissingResult.INSTANCE;
            }

            // The new record takes the new client info and this member's UUID but keeps the old
            // selections, so subscriptions survive the move.
            sessions.put(
                clientInfo.getSessionToken(),
                new SessionData(
                    clientInfo,
                    localMember.getUuid(),
                    oldData.getSelections()));

            // Notify the previous owner, if it was another node, that
            // the session has failed over
            final String oldServer = oldData.getAssignedServer();
            // No notice is sent when the record had no owner or already belonged to this member,
            // for example a reconnect to the same server.
            if (oldServer != null && !localMember.getUuid().equals(oldServer)) {
                hz.getTopic(oldServer).publish(sessionId);
            }

            // The old selections go back to the caller so that it can reapply them to the
            // recovered session.
            return new SessionNeedsUpdateResult(oldData.getSelections());
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to recover session", e);
        }
        catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_RECOVER_SESSION_FAILED", sessionId, e);
        }

        // Reached only after a caught exception, so the outcome is reported in the same way as a
        // session that was never found.
        return SessionMissingResult.INSTANCE;
    }
}
