package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.concurrent.CompletionStage;

/**
 * Internal topics removal services.
 *
 */
public interface TopicRemovalServices {

    /**
     * Removes all topics matched by the selector.
     *
     * @param principal the authenticated principal requesting the removal
     * @param topicSelector the selector
     * @return a {@link CompletionStage} which completes with a count
     *         of the number of topics selected and successfully removed
     */
    CompletionStage<Integer> removeTopics(AuthenticatedPrincipal principal, InternalTopicSelector topicSelector);

}
