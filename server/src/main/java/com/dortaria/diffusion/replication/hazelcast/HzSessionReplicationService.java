/*
 * Keeps replicated session state in a Hazelcast IMap keyed by session token. Most writes are sent
 * as entry processors, which run on the member that owns the key. add returns a future, and the
 * selection changes are submitted without waiting. Removal, lookup and property updates block on
 * executeOnKey or executeOnEntries. Each member listens on a topic named after its own UUID; when
 * assignUpdateAndRecover takes a session from another member, it publishes the session id on that
 * member's topic. The receiving member then passes the id to its failover listener. Every
 * overriding method catches a stopped Hazelcast instance and logs at debug level instead of
 * throwing.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.EntryProcessor;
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

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;

/**
 * SessionReplicationService based on hazelcast
 */
public final class HzSessionReplicationService implements SessionReplicationService {

    private final static Logger LOG = I18nLogger.getLogger(HzSessionReplicationService.class);

    /**
     * Name of the IMap that holds SessionData per session token.
     */
    public static final String CLIENTS = "df.hz.c";
    /**
     * Wraps this node's Hazelcast member. Its UUID is stored as the owner of sessions added here
     * and names the topic this node listens on.
     */
    private final ClusterMember localMember;
    private final IMap<SessionToken, SessionData> sessions;

    private final HazelcastInstance hz;

    /**
     * Constructor.
     *
     * @param hz hazelcast
     * @param failoverListener callback for failover events
     */
    public HzSessionReplicationService(HazelcastInstance hz, SessionReplicationService.FailoverListener failoverListener) {
        this.hz = hz;
        this.sessions = hz.getMap(CLIENTS);
        this.localMember = new HazelcastClusterMember(hz.getCluster().getLocalMember());

        // The message payload is the SessionId that assignUpdateAndRecover publishes on another
        // member.
        hz.<SessionId>getTopic(localMember.getUuid())
            .addMessageListener(message -> failoverListener.onFailoverComplete(message.getMessageObject()));
    }

    /**
     * The returned future completes normally even if storing fails, because exceptionally logs the
     * failure and maps it to null. It completes exceptionally only when the handshake fails before
     * the store finishes. A stopped instance gives a future that has already completed.
     */
    @Override
    public CompletableFuture<Void> add(ClientInfo clientInfo, CompletionStage<?> handshake) {
        final SessionId sid = clientInfo.getSessionId();
        try {
            // Create CompletableFuture to represent operation success
            CompletableFuture<Void> result = sessions.submitToKey(
                clientInfo.getSessionToken(),
                new ReplicateSession(new SessionData(clientInfo, localMember.getUuid()))
            ).exceptionally(t -> {
                LOG.error("CLUSTERING_SESSION_REPLICATION_STORE_SESSION_FAILED", sid, t);
                return null;
            }).toCompletableFuture();

            // Handle connection failure and cancel operation
            handshake.whenComplete((o, t) -> {
                // completeExceptionally returns true only if the future was not yet complete, so
                // this line is logged only when the handshake failure is what the caller sees.
                if (t != null && result.completeExceptionally(t)) {
                    LOG.debug("Connection of session {} timed out before session data was stored in the data grid", sid);
                }
            });

            return result;
        } catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to replicate session {}", sid, e);
            return CompletableFuture.completedFuture(null);
        }
    }


    @Override
    public void updateSelections(
        SessionId sessionId,
        SessionToken sessionToken,
        String scope,
        InternalTopicSelector selector,
        TopicSelection.Type selectionType) {
        // Builds the event for a single scope and hands it to submitSelectionChange.
        submitSelectionChange(sessionId, sessionToken, new ApplySelectionEvent(scope, selector, selectionType));
    }

    /**
     * Like updateSelections, the result is not awaited and a failure is only logged.
     */
    @Override
    public void removeSelectionFromAllScopes(
        SessionId sessionId,
        SessionToken sessionToken,
        InternalTopicSelector selector) {
        submitSelectionChange(sessionId, sessionToken, new ApplyRemoveSelectionFromAllScopes(selector));
    }

    /**
     * The future from submitToKey is dropped. A failure is mapped to false only so that it gets
     * logged. The stopped-instance catch covers submitToKey throwing before it returns a future.
     */
    private void submitSelectionChange(
        SessionId sessionId,
        SessionToken sessionToken,
        EntryProcessor<SessionToken, SessionData, Boolean> change) {
        try {
            sessions.submitToKey(sessionToken, change).exceptionally(t -> {
                LOG.error("CLUSTERING_SESSION_REPLICATION_UPDATE_SELECTIONS_FAILED", sessionId, t);
                return false;
            });
        } catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to update selections for {}", sessionId, e);
        }
    }

    @Override
    public void remove(SessionId sessionId, SessionToken sessionToken) {
        try {
            // Blocks until the processor has run on the key. The processor is given the local
            // member here, while removeAllSessions gives the same processor type the member passed
            // to it.
            sessions.executeOnKey(sessionToken, new RemoveIfAssignedToServer(localMember));
        } catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to remove", e);
        } catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_REMOVE_SESSION_FAILED", sessionId, e);
        }
    }

    @Override
    public ClientInfo getClientInfo(SessionToken sessionToken) {
        try {
            // Returns whatever the processor yields for the token, or null on a Hazelcast failure,
            // so a null result does not separate a missing session from an error.
            return sessions.executeOnKey(sessionToken, new GetClientInfo());
        } catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to get client info", e);
            return null;
        } catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_LOOKUP_SESSION_BY_TOKEN_FAILED", e);
            return null;
        }
    }

    @Override
    public void removeAllSessions(ClusterMember clusterMember) {
        LOG.debug("Removing clients that were connected to {}", clusterMember);
        try {
            // Runs the processor over every entry in the map, with the given member rather than
            // the local one.
            sessions.executeOnEntries(new RemoveIfAssignedToServer(clusterMember));
        } catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to remove sessions", e);
        } catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_REMOVE_SERVER_FAILED", e);
        }
    }

    @Override
    public void updateSessionProperties(
            SessionId sessionId,
            SessionToken sessionToken,
            Map<String, String> properties) {

        try {
            // A false result is logged as a missing session. The failure branch below logs the
            // session id without the exception.
            final boolean updated =
                sessions.executeOnKey(sessionToken, new UpdateSessionProperties(properties)).booleanValue();
            if (!updated) {
                LOG.error("CLUSTERING_SESSION_REPLICATION_UPDATE_MISSING_SESSION", sessionId);
            }
        } catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to update session properties", e);
        } catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_UPDATE_FAILED", sessionId);
        }
    }

    /**
     * Moves a session from its old token to its new one: the old entry is removed, and a new entry
     * owned by this member is stored under the new token with the old selections. The old owner is
     * told through its topic.
     */
    @Override
    public SessionRecoveryResult assignUpdateAndRecover(ClientInfo clientInfo, ClientInfo oldClientInfo) {
        final InternalSessionId sessionId = clientInfo.getSessionId();
        try {
            // Atomically remove and check in one command

            final SessionData oldData = sessions.remove(oldClientInfo.getSessionToken());
            // remove returns the previous value, so null means no entry existed under the old
            // token, whether it was never stored or already removed.
            if (oldData == null) {
                // Oh oh, session was already gone
                return SessionMissingResult.INSTANCE;
            } else {
                // The old token no longer maps to anything; the new entry carries this member's
                // UUID and the old selections.
                sessions.put(
                    clientInfo.getSessionToken(),
                    new SessionData(clientInfo, localMember.getUuid(), oldData.getSelections()));

                final String oldServer = oldData.getAssignedServer();
                // Only another member is notified; a session already owned here, or one with no
                // recorded owner, publishes nothing.
                if (oldServer != null && !localMember.getUuid().equals(oldServer)) {
                    hz.getTopic(oldServer).publish(sessionId);
                }

                // Hands the old selections back to the caller.
                return new SessionNeedsUpdateResult(oldData.getSelections());
            }
        } catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to recover session", e);
            // Both failure paths report the session as missing, the same result as when no old
            // entry existed.
            return SessionMissingResult.INSTANCE;
        } catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_RECOVER_SESSION_FAILED", sessionId, e);
            return SessionMissingResult.INSTANCE;
        }
    }

}
