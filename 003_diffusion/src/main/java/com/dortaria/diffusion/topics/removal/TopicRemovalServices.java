package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Interface for removing topics.
 */
public interface TopicRemovalServices {
    /**
     * Remove topics.
     *
     * @param principal authenticated principal performing the removal
     * @param topicSelector selects topics to remove
     * @param callback callback to notify on completion
     */
    void removeTopics(
        AuthenticatedPrincipal principal,
        InternalTopicSelector topicSelector,
        CommandService.ServiceCallback<Integer> callback);
}
