/*
 * Hazelcast entry processor that records a topic selection or deselection on session data kept in
 * a map keyed by session token. Its scope, selector and type are the fields the serialiser writes,
 * and the three together define equality and the hash. The process method adds the selection to
 * the entry's SessionData, writes the value back and returns true. It returns false, changing
 * nothing, when the entry has no value.
 */
package com.dortaria.diffusion.replication.hazelcast.sessions;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Entry processor that changes the selections on a session.
 */
@Immutable
public final class ApplySelectionEvent implements EntryProcessor<SessionToken, SessionData, Boolean> {

    private static final long serialVersionUID = -2665113008539469286L;

    private final String scope;
    private final InternalTopicSelector selector;
    private final TopicSelection.Type type;

    /**
     * Constructor.
     *
     * @param scope the selection scope
     * @param selector the selector
     * @param type the type of selection
     */
    public ApplySelectionEvent(String scope, InternalTopicSelector selector, TopicSelection.Type type) {
        this.scope = scope;
        this.selector = selector;
        this.type = type;
    }

    @Override
    public Boolean process(Map.Entry<SessionToken, SessionData> entry) {
        final SessionData sessionData = entry.getValue();
        if (sessionData == null) {
            // No session data exists for this token, so no selection can be recorded.
            return false;
        }

        sessionData.addSelection(scope, selector, type);
        // Hazelcast stores a change made by an entry processor only when setValue is called, so
        // changing sessionData alone would not be kept.
        entry.setValue(sessionData);
        return true;
    }

    /**
     * @return the selection scope
     */
    public String getScope() {
        return scope;
    }

    /**
     * @return the selector
     */
    public InternalTopicSelector getSelector() {
        return selector;
    }

    /**
     * @return the type of selection
     */
    public TopicSelection.Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ApplySelectionEvent that = (ApplySelectionEvent) o;
        return scope.equals(that.scope) && selector.equals(that.selector) && type == that.type;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with multiplier 31, so equal events always hash
        // alike.
        return (scope.hashCode() * 31 + selector.hashCode()) * 31 + type.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + scope + ", " + selector + ", " + type + ']';
    }
}
