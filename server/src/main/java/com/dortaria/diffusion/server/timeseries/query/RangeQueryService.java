/*
 * Answers range queries for a client session on a topic path. The path is first resolved through
 * the topic tree to a topic, following session branch mappings and, for a reference topic that
 * cannot be queried, its value topic. Access is then checked, and the query is handed to the topic
 * services. An unresolved path is reported as a failed future holding a NoSuchTopicException, but
 * a denied request throws straight out of onRequest. Historic queries need one more path
 * permission than ordinary ones. All fields are set once in the constructor.
 */
package com.dortaria.diffusion.server.timeseries.query;

import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicNode;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Service to query time series range.
 */
@Immutable
public final class RangeQueryService implements
    Service<RangeQueryRequest, RangeQueryResult, ClientSession> {

    /**
     * Queries that also reach obsolete events need both read and obsolete-event query permission
     * on the path.
     */
    static final ImmutableEnumSet<PathPermission> HISTORIC_QUERY_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.READ_TOPIC, PathPermission.QUERY_OBSOLETE_TIME_SERIES_EVENTS);

    static final ImmutableEnumSet<PathPermission> NON_HISTORIC_QUERY_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final TopicTree topicTree;
    private final BranchMappingQuery branchMappings;
    private final Authorisation authorisation;
    private final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicTree the topic tree
     * @param branchMappings helper to find topic on session branch mapping
     * @param authorisation entitlements authorisation helper
     * @param topicServices the topic services
     */
    public RangeQueryService(
        TopicTree topicTree,
        BranchMappingQuery branchMappings,
        Authorisation authorisation,
        TopicServices topicServices) {
        this.topicTree = topicTree;
        this.branchMappings = branchMappings;
        this.authorisation = authorisation;
        this.topicServices = topicServices;
    }

    @Override
    public CompletionStage<RangeQueryResult> onRequest(ClientSession session, RangeQueryRequest request) {
        final String path = request.getTopicPath();
        // findTopic returns null for several cases: no node, a node that is not a topic, no branch
        // mapping target, or a reference whose value source is not a topic. Each of these is
        // reported as a missing topic.
        final Topic topic = findTopic(path, session);

        if (topic != null) {
            final RangeQueryParameters parameters = request.getParameters();

            // The topic's own principal check is tried first. Only if that fails are the path
            // permissions consulted, and the permission set depends on whether the parameters ask
            // for a historic query.
            if (!topic.isPrincipalAuthorised(session) &&
                !authorisation.hasPathAccess(
                    session,
                    parameters.isHistoricQuery() ? HISTORIC_QUERY_PERMISSIONS : NON_HISTORIC_QUERY_PERMISSIONS,
                    path)) {

                // This is thrown synchronously instead of being returned as a failed stage, so
                // callers must handle it from the call itself.
                throw new AccessDeniedException();
            }

            return topicServices.rangeQuery(topic, parameters);
        }
        else {
            return CompletableFuture.failedFuture(new NoSuchTopicException(
                "Range query failed because topic '" + path + "' does not exist."));
        }
    }

    private Topic findTopic(String path, ClientSession session) {
        final TopicNode topicNode = topicTree.findDescendant(path);

        if (topicNode == null) {
            return null;
        }

        Topic topic;
        // Session path nodes resolve to a topic that depends on the session's branch mappings, and
        // that target may be null.
        if (topicNode.isPotentialSessionPath()) {
            topic = branchMappings.targetFor(path, session);
        }
        else if (topicNode instanceof Topic) {
            topic = (Topic)topicNode;
        }
        else {
            // A node that exists but is not itself a topic is treated as no topic.
            return null;
        }

        // A reference topic that cannot itself be queried is replaced by its value topic, so the
        // query runs on that topic's history. The permission check in onRequest still uses the
        // requested path.
        if (!(topic instanceof TimeSeriesQueryable) && topic instanceof ReferenceTopic) {
            ReferenceSource valueTopic = ((ReferenceTopic)topic).getValueTopic();
            if (valueTopic instanceof Topic) {
                return (Topic)valueTopic;
            }
            else {
                return null;
            }
        }
        else {
            // A null from branch mappings also ends up here, because both instanceof tests fail on
            // null.
            return topic;
        }
    }

    /**
     * @return the simple class name of the Service as a String
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
