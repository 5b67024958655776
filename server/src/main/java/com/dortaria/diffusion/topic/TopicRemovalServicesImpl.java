package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.removal.TopicRemovalServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

/**
 * Default topic removal services.
 */
public class TopicRemovalServicesImpl implements TopicRemovalServices {

    private final TopicServices topicServices;

    private final TopicTree topicTree;

    /**
     * Constructor.
     *
     * @param topicServices the interface to the topic tree
     * @param topicTree the topic tree
     */
    public TopicRemovalServicesImpl(
            TopicServices topicServices,
            TopicTree topicTree) {
        this.topicServices = topicServices;
        this.topicTree = topicTree;
    }

    @Override
    public CompletionStage<Integer> removeTopics(
            AuthenticatedPrincipal authenticatedPrincipal,
            InternalTopicSelector selector) {
        // The removal runs on the calling thread, so the stage is already complete when returned.
        return CompletableFuture.completedFuture(removeTopics(authenticatedPrincipal, selector, t -> true));
    }

    /**
     * Removes the topics matching a selector and responds with the count of non-reference topics
     * removed.
     *
     * @param authenticatedPrincipal the authenticated principal
     * @param selector the selector
     * @param callback receives the count
     */
    public void removeTopics(
            final AuthenticatedPrincipal authenticatedPrincipal,
            InternalTopicSelector selector,
            CommandService.ServiceCallback<Integer> callback) {
        // Responds synchronously with the count of all matching non-reference topics.
        callback.respond(removeTopics(authenticatedPrincipal, selector, t -> true));
    }

    /**
     * Removes topics matching a filter.
     *
     * @param authenticatedPrincipal the authenticated principal
     * @param selector the selector
     * @param filter filter on top of the selected topics
     *
     * @return number removed
     */
    protected final int removeTopics(
            final AuthenticatedPrincipal authenticatedPrincipal,
            InternalTopicSelector selector,
            Predicate<Topic> filter) {

        // Reference topics are never removed through this method, whatever filter is passed.
        final Predicate<Topic> p = filter.and(TopicRemovalServicesImpl::nonReference);

        final List<Topic> selected = new ArrayList<>();

        selector.selectFromUnordered(topicTree, Topic.class, t -> {
            if (p.test(t)) {
                selected.add(t);
            }
        });

        // With nothing selected, the principal switch and the topic services call are skipped.
        if (selected.isEmpty()) {
            return 0;
        }

        // Remove the topics as the given principal
        try (CurrentPrincipal.RestoreAuthentication ra =
                CurrentPrincipal.withAuthenticatedPrincipal(authenticatedPrincipal)) {
            // The principal applies only inside this block and is restored on close, even if
            // removal throws. The filter is passed again, and the returned count is whatever
            // topicServices reports.
            return topicServices.removeTopics(selected, p, OperationType.APPLICATION);
        }
    }

    private static boolean nonReference(Topic t) {
        return !t.getTopicState().isReference();
    }
}
