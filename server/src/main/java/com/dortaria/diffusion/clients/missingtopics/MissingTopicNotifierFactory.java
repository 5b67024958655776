package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Creates the notifiers for a missing topic selection.
 */
public interface MissingTopicNotifierFactory {

    /**
     * @param origin the selecting session
     * @param selector the selector
     * @param topicResolver resolves the topics the selector selects
     * @return the notifier, or {@code null} if nothing handles the selection
     */
    MissingTopicNotifier create(
        SessionId origin,
        InternalTopicSelector selector,
        Function<InternalTopicSelector, List<Topic>> topicResolver);

    /**
     * @param origin the session properties of the selecting session
     * @param handlingSession the session whose handler is used
     * @param selector the selector
     * @param topicResolver resolves the topics the selector selects
     * @return the notifier, or {@code null} if nothing handles the selection
     */
    MissingTopicNotifier create(
        Map<String, String> origin,
        SessionId handlingSession,
        InternalTopicSelector selector,
        Function<InternalTopicSelector, List<Topic>> topicResolver);

    /**
     * @param sessionId the session whose handler is used
     * @param selector the selector
     * @return a notifier for a local handler, or {@code null} if there is none
     */
    MissingTopicNotifier createLocalNotifier(SessionId sessionId, InternalTopicSelector selector);
}
