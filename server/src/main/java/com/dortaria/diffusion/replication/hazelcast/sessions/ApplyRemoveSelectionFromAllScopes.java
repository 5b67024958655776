package com.dortaria.diffusion.replication.hazelcast.sessions;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Records in a replicated session that a selector has been removed from all
 * its selections. Returns false if the session is not in the map.
 */
@Immutable
public final class ApplyRemoveSelectionFromAllScopes implements EntryProcessor<SessionToken, SessionData, Boolean> {

    private static final long serialVersionUID = 1L;

    private final InternalTopicSelector selector;

    /**
     * Constructor.
     *
     * @param selector the selector removed
     */
    public ApplyRemoveSelectionFromAllScopes(InternalTopicSelector selector) {
        this.selector = Objects.requireNonNull(selector);
    }

    @Override
    public Boolean process(Map.Entry<SessionToken, SessionData> entry) {
        final SessionData sessionData = entry.getValue();
        if (sessionData == null) {
            return false;
        }
        sessionData.removeSelectionFromAllScopes(selector);
        entry.setValue(sessionData);
        return true;
    }

    /**
     * @return the selector removed
     */
    public InternalTopicSelector getSelector() {
        return selector;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplyRemoveSelectionFromAllScopes &&
            selector.equals(((ApplyRemoveSelectionFromAllScopes) o).selector);
    }

    @Override
    public int hashCode() {
        return selector.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + selector + ']';
    }
}
