/*
 * Defines how a server records sessions for replication and retrieves them again. Callers create a
 * session against its handshake, recover it by swapping new client info for old, and report
 * property and selection changes as they happen. The disabled strategy ignores all of this, while
 * the enabled one forwards it to a cluster-wide store.
 */
package com.dortaria.diffusion.replication.session;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.info.ClientInfoSource;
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

/**
 * Behavioral strategy used to handle session replication.
 */
public interface SessionReplicationStrategy extends ClientInfoSource {

    @Override
    ClientInfo getClientInfo(SessionToken sessionToken);

    /**
     * The future completes when the session has been recorded; the disabled strategy completes it
     * immediately.
     */
    CompletableFuture<Void> createSession(ClientInfo clientInfo, CompletionStage<?> handshake);

    /**
     * Empty when no session exists to recover; otherwise holds the topic selections to restore.
     */
    Optional<ScopedTopicSelections> recover(ClientInfo newInfo, ClientInfo oldInfo);

    void updateSessionProperties(
        InternalClient session,
        Map<String, String> sessionProperties);

    void onSelection(
        SessionId sessionId,
        SessionToken sessionToken,
        String scope,
        InternalTopicSelector selection,
        TopicSelection.Type type);

    /**
     * Called when a selector is removed from all the selection scopes of a session.
     */
    void onRemoveSelectionFromAllScopes(
        SessionId sessionId,
        SessionToken sessionToken,
        InternalTopicSelector selector);

}
