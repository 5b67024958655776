/*
 * Implements session replication as a set of no-ops for when replication is off: nothing is
 * stored, nothing can be recovered, and session creation succeeds at once. Because it holds no
 * state, one instance can be shared across threads.
 */
package com.dortaria.diffusion.replication.session;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Session replication strategy for use when session replication is disabled.
 */
@Immutable
public final class DisabledSessionReplicationStrategy implements SessionReplicationStrategy {

    @Override
    public ClientInfo getClientInfo(SessionToken sessionToken) {
        // No session is ever replicated, so there is never any client info to return for a token,
        // and callers must accept null.
        return null;
    }

    @Override
    public CompletableFuture<Void> createSession(ClientInfo client, CompletionStage<?> handshake) {
        // Returns an already-completed future, so anything chained on session creation continues
        // straight away without waiting on the handshake.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public Optional<ScopedTopicSelections> recover(ClientInfo newInfo, ClientInfo oldInfo) {
        // Empty means there is no recoverable session, the same answer the enabled strategy gives
        // when the session is missing.
        return Optional.empty();
    }

    /**
     * Property changes are dropped because there is no replicated copy to update.
     */
    @Override
    public void updateSessionProperties(
        InternalClient session,
        Map<String, String> sessionProperties) {
    }

    /**
     * Selection changes are dropped because there is no replicated copy to record them in.
     */
    @Override
    public void onSelection(
        SessionId sessionId,
        SessionToken sessionToken,
        String scope,
        InternalTopicSelector selection,
        TopicSelection.Type selectionType) {
    }

    /**
     * Removals are dropped for the same reason.
     */
    @Override
    public void onRemoveSelectionFromAllScopes(
        SessionId sessionId,
        SessionToken sessionToken,
        InternalTopicSelector selector) {
    }

}
