package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Notifies a handler that a session selected topics that do not exist.
 */
@FunctionalInterface
public interface MissingTopicNotifier {

    /**
     * Sends the notification.
     *
     * @param selector the selector that selected no topics
     * @param sessionProperties the properties of the selecting session
     * @param serverNames the names of the servers the notification has passed
     * @param serverIds the instances of the servers the notification has passed
     * @return completes when the handler has responded
     */
    CompletableFuture<Void> notify(
        InternalTopicSelector selector,
        Map<String, String> sessionProperties,
        List<String> serverNames,
        List<Long> serverIds);
}
