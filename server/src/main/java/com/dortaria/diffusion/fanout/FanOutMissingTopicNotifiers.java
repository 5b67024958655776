package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;

/**
 * Passes missing topic notifications to the primary servers of fan-out connections.
 */
public interface FanOutMissingTopicNotifiers {

    /**
     * @param origin the session that selected missing topics
     * @param selector the selector
     * @param selectedTopics the local topics the selector selects
     * @return notifiers of the connections whose links relate to the selector
     */
    List<MissingTopicNotifier> missingTopicNotifiersFor(
        SessionId origin,
        InternalTopicSelector selector,
        List<? extends Topic> selectedTopics);

    /**
     * @param origin the session that selected missing topics
     * @param selector the selector
     * @return true if a fan-out connection has a link related to the selector
     */
    boolean hasRegisteredMissingTopicNotifiers(SessionId origin, InternalTopicSelector selector);
}
