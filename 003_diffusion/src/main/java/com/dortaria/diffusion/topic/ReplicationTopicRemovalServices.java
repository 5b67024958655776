/*
 * Removes the topics that match a selector, first locally and then on the servers that own
 * replicated topics, and reports one combined count to the callback. The superclass removes only
 * local topics that are not replicated. A path selector is sent to the owner of its path prefix,
 * and only when that prefix is replicated. Any other selector is broadcast to all partitions.
 * initialise must run before removeTopics reaches either remote branch, because until then the
 * dispatcher fields are still null.
 */
package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResult;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.server.dispatch.DispatchToAllPartitions;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPathOwner;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.replication.topic.paths.ReplicationPaths;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Topic removal services that also have replicated topics removed by their owning servers.
 */
public final class ReplicationTopicRemovalServices extends TopicRemovalServicesImpl {

    private final ReplicationPaths replicationPaths;
    /**
     * Volatile so that dispatchers set by initialise on one thread are seen by threads that later
     * call removeTopics.
     */
    private volatile DispatchToPathOwner ownerDispatcher;
    private volatile DispatchToAllPartitions dispatcher;

    /**
     * Constructor.
     *
     * @param topicServices the interface to the topic tree
     * @param topicTree the topic tree
     * @param replicationPaths replicated paths
     */
    public ReplicationTopicRemovalServices(
            TopicServices topicServices,
            TopicTree topicTree,
            ReplicationPaths replicationPaths) {
        super(topicServices, topicTree);
        this.replicationPaths = replicationPaths;
    }

    /**
     * Wire in dispatch services.
     *
     * @param dispatchToPathOwner dispatcher
     * @param dispatchToAllPartitions dispatcher
     */
    public void initialise(
            DispatchToPathOwner dispatchToPathOwner,
            DispatchToAllPartitions dispatchToAllPartitions) {
        ownerDispatcher = dispatchToPathOwner;
        dispatcher = dispatchToAllPartitions;
    }

    @Override
    public void removeTopics(
            AuthenticatedPrincipal authenticatedPrincipal,
            InternalTopicSelector selector,
            CommandService.ServiceCallback<Integer> callback) {

        // remove all local topics. Cause removal requests to be sent to owner servers.
        final int local =
                super.removeTopics(authenticatedPrincipal, selector, t -> !t.isReplicated());
        // Used by both remote branches; it carries the principal and the selector's expression
        // text.
        final RemoveOwnedTopicsRequest request = new RemoveOwnedTopicsRequest(
                authenticatedPrincipal,
                selector.getExpression());

        // A path selector names one prefix, so one owner can be addressed; other selector types
        // may match topics in any partition, so every partition is asked.
        if (TopicSelector.Type.PATH.equals(selector.getType())) {
            if (!replicationPaths.isReplicated(selector.getPathPrefix())) {
                // The prefix is not replicated, so the local count is the whole answer and no
                // remote call is made.
                callback.respond(local);
            }
            else {
                // The owner's count is added to the local one: 3 removed locally and 2 reported by
                // the owner gives 5.
                callback.bind(ownerDispatcher
                    .sendToPathOwner(
                            ServerServices.OWNED_TOPIC_REMOVAL,
                            request,
                            selector.getPathPrefix())
                    .thenApply(r -> r.getRemovals() + local));
            }
        }
        else {
            // The sum starts from the local count: with local 3 and partition results of 1 and 4
            // the callback gets 8, and an empty result list leaves just 3.
            callback.bind(dispatcher
                .broadcastToAllPartitions(ServerServices.OWNED_TOPIC_REMOVAL, request)
                .thenApply(r ->  r.stream()
                    .map(OwnedTopicRemovalServiceResult::getRemovals)
                    .reduce(local, Integer::sum)));
        }
    }
}
