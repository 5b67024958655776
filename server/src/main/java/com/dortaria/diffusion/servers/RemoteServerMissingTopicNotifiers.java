package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;

/**
 * Passes missing topic notifications to the remote servers that may provide
 * the topics.
 */
public interface RemoteServerMissingTopicNotifiers {

    /**
     * @param origin the selecting session
     * @param selector the selector
     * @return a notifier for each remote server that handles the selector
     */
    List<MissingTopicNotifier> missingTopicNotifiersFor(SessionId origin, InternalTopicSelector selector);

    /**
     * @param selector a selector
     * @return whether some remote server handles it
     */
    boolean wouldNotifyMissingTopicsFor(InternalTopicSelector selector);
}
