package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.clients.properties.SessionProperties;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.option.QueryOptions;

import java.util.Objects;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * A branch mapping with its session filter parsed, so that it can select
 * sessions.
 */
@Immutable
public final class InternalBranchMapping implements SessionTrees.BranchMapping, Predicate<SessionProperties> {

    private static final QueryOptions QUERY_OPTIONS = new QueryOptions();

    private final String sessionFilter;
    private final String topicTreeBranch;
    private final Query<SessionProperties> query;

    /**
     * Constructor.
     *
     * @param sessionFilter the session filter
     * @param topicTreeBranch the branch of the topic tree that selected sessions see
     * @param query the parsed session filter
     */
    public InternalBranchMapping(String sessionFilter, String topicTreeBranch, Query<SessionProperties> query) {
        this.sessionFilter = Objects.requireNonNull(sessionFilter);
        this.topicTreeBranch = Objects.requireNonNull(topicTreeBranch);
        this.query = Objects.requireNonNull(query);
    }

    @Override
    public String getSessionFilter() {
        return sessionFilter;
    }

    @Override
    public String getTopicTreeBranch() {
        return topicTreeBranch;
    }

    /**
     * @param properties the properties of a session
     * @return whether the mapping applies to the session
     */
    @Override
    public boolean test(SessionProperties properties) {
        return query.matches(properties, QUERY_OPTIONS);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof InternalBranchMapping &&
            sessionFilter.equals(((InternalBranchMapping) o).sessionFilter) &&
            topicTreeBranch.equals(((InternalBranchMapping) o).topicTreeBranch);
    }

    @Override
    public int hashCode() {
        return 31 * sessionFilter.hashCode() + topicTreeBranch.hashCode();
    }

    @Override
    public String toString() {
        return sessionFilter + " -> " + topicTreeBranch;
    }
}
