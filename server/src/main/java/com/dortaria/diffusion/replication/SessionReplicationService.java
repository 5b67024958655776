package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.replication.session.recover.SessionRecoveryResult;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Common interface for dealing with replicating sessions around the cluster.
 *
 */
public interface SessionReplicationService {

    /**
     * Add a new session.
     *
     * @param clientInfo the session to add
     * @param failoverComplete to signal when a failover is complete
     * @return a future for the operation
     */
    CompletableFuture<Void> add(ClientInfo clientInfo, CompletionStage<?> failoverComplete);

    /**
     * Update topic selections for a session.
     *
     * @param sessionId the id for the session to update
     * @param sessionToken the token for the session to update
     * @param scope the selection scope
     * @param selector the new selector
     * @param type the type of selection
     */
    void updateSelections(
        SessionId sessionId,
        SessionToken sessionToken,
        String scope,
        InternalTopicSelector selector,
        TopicSelection.Type type);

    /**
     * Remove a selector from all the selection scopes of a session.
     *
     * @param sessionId the id for the session to update
     * @param sessionToken the token for the session to update
     * @param selector the selector to remove
     */
    void removeSelectionFromAllScopes(SessionId sessionId, SessionToken sessionToken, InternalTopicSelector selector);

    /**
     * Remove a session.
     *
     * @param sessionId the id for the session to update
     * @param sessionToken the token for the session to update
     */
    void remove(SessionId sessionId, SessionToken sessionToken);

    /**
     * Get the session info for a session.
     *
     * @param sessionToken token identifying the session
     * @return session info
     */
    ClientInfo getClientInfo(SessionToken sessionToken);

    /**
     * Remove all sessions of a cluster member.
     *
     * @param clusterMember the cluster member whose sessions are removed
     */
    void removeAllSessions(ClusterMember clusterMember);

    /**
     * Update session properties.
     *
     * @param sessionId the id for the session to update
     * @param sessionToken the token for the session to update
     * @param properties the new properties
     */
    void updateSessionProperties(SessionId sessionId, SessionToken sessionToken, Map<String, String> properties);

    /**
     * Assign and recover a new session.
     *
     * @param clientInfo the new session
     * @param persisted the info for the session to recover
     * @return the result of the recovery
     */
    SessionRecoveryResult assignUpdateAndRecover(ClientInfo clientInfo, ClientInfo persisted);

    /**
     * Operation to be notified when failover is complete.
     */
    interface FailoverListener {

        /**
         * Method called when failover is complete for a session.
         *
         * @param sessionId
         *            the session id
         */
        void onFailoverComplete(SessionId sessionId);
    }
}
