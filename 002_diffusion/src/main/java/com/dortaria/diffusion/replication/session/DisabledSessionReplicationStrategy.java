/*
 * Implements SessionReplicationStrategy with no replication at all. Lookups find nothing, session
 * creation neither waits on nor inspects the handshake, and recovery offers no selections to
 * restore. Property and selection notifications are accepted and dropped. The class has no fields,
 * so one instance can serve every caller at once.
 */
package com.dortaria.diffusion.replication.session;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A strategy that does nothing.
 */
@Immutable
public final class DisabledSessionReplicationStrategy implements SessionReplicationStrategy {

    @Override
    public ClientInfo getClientInfo(SessionToken sessionToken) {
        // Returns null for every token, so callers find no replicated client details whatever
        // token they pass.
        return null;
    }

    @Override
    public CompletableFuture<Void> createSession(ClientInfo client, CompletionStage<?> handshake) {
        // The handshake stage is ignored; the returned future does not depend on it.
        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public Optional<ScopedTopicSelections> recover(ClientInfo newInfo, ClientInfo oldInfo) {
        // Empty for any pair of infos, so a reconnecting session gets no selections restored from
        // replicated state.
        return Optional.empty();
    }

    @Override
    public void updateSessionProperties(SessionId sessionId, SessionToken sessionToken,
            Map<String, String> sessionProperties) {
        // Does nothing
    }

    @Override
    public void onSelection(SessionId sessionId, SessionToken sessionToken, String scope,
            InternalTopicSelector selector, TopicSelection.Type type) {
        // Does nothing
    }

    @Override
    public void onRemoveSelectionFromAllScopes(
            SessionId sessionId,
            SessionToken sessionToken,
            InternalTopicSelector selector) {
        // Does nothing
    }

}
