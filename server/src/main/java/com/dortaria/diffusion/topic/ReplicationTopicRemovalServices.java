package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResult;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.server.dispatch.DispatchToAllPartitions;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPathOwner;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.replication.topic.paths.ReplicationPaths;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Topic removal services specific for replication mode.
 */
public final class ReplicationTopicRemovalServices extends TopicRemovalServicesImpl {

    private final ReplicationPaths replicationPaths;

    /**
     * Both dispatchers stay null until initialise is called, so removeTopics fails if it is called
     * earlier.
     */
    private volatile DispatchToPathOwner ownerDispatcher;
    private volatile DispatchToAllPartitions dispatcher;

    /**
     * Constructor.
     *
     * @param topicServices    topics services for local removal
     * @param topicTree        the topic tree
     * @param replicationPaths replicated paths registry
     */
    public ReplicationTopicRemovalServices(
        TopicServices topicServices,
        TopicTree topicTree,
        ReplicationPaths replicationPaths) {
        super(topicServices, topicTree);
        this.replicationPaths = replicationPaths;
    }

    /**
     * Must be called before topics are removed.
     *
     * @param dispatchToPathOwner     dispatcher to the owner of a path
     * @param dispatchToAllPartitions dispatcher to the owners of all partitions
     */
    public void initialise(
        DispatchToPathOwner dispatchToPathOwner,
        DispatchToAllPartitions dispatchToAllPartitions) {
        ownerDispatcher = dispatchToPathOwner;
        dispatcher = dispatchToAllPartitions;
    }

    @Override
    public CompletionStage<Integer> removeTopics(AuthenticatedPrincipal authenticatedPrincipal,
        InternalTopicSelector selector) {
        // Local removal of the non-replicated topics always runs, whatever the selector type; the
        // replicated ones are removed by their owners.
        CompletionStage<Integer> local =
            CompletableFuture.completedFuture(removeTopics(authenticatedPrincipal, selector, t -> !t.isReplicated()));

        if (TopicSelector.Type.PATH.equals(selector.getType())) {
            String path = selector.getPathPrefix();
            // A non-replicated path only exists locally, so no remote request is needed.
            if (!replicationPaths.isReplicated(path)) {
                return local;
            }
            // For a replicated path, the owner's boolean result adds at most one: a local count of
            // 0 and an owner result of true give 1.
            return
                local
                    .thenCombine(
                        ownerDispatcher.sendToPathOwner(
                            ServerServices.OWNED_TOPIC_REMOVAL,
                            new RemoveOwnedTopicsRequest(authenticatedPrincipal, path),
                            path),
                        (l, r) -> l + (r ? 1 : 0));
        }

        // Other selectors go to the owners of all partitions and each reported removal count is
        // added to the local count: a local count of 2 with results 3 and 4 gives 9.
        return
            local
                .thenCombine(
                    dispatcher.broadcastToAllPartitions(
                        ServerServices.OWNED_TOPICS_REMOVAL,
                        new RemoveOwnedTopicsRequest(authenticatedPrincipal, selector.getExpression())),
                    (l, r) -> r
                        .stream()
                        .map(OwnedTopicRemovalServiceResult::getRemovals)
                        .reduce(l, Integer::sum));
    }

}
