package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;

/**
 * A connection to a primary server whose topics are replicated locally through links.
 */
public interface FanOutClient extends RemoteTopicOrigin, TopicRemovalStateQueryHandler {

    /**
     * @return the name of the connection
     */
    String getName();

    /**
     * @return the URL of the primary server
     */
    String getUrl();

    /**
     * Connects to the primary server, if not connected, and starts the links.
     */
    void start();

    /**
     * @param link a link to start with the connection
     */
    void addLink(FanOutLink link);

    /**
     * @return the links of the connection
     */
    List<FanOutLink> getLinks();

    /**
     * Adds a local fan-out topic replicating a primary topic.
     *
     * @param topicPath the topic path
     * @param specification the specification
     * @throws TopicAddException if the topic can't be added
     */
    void addTopic(String topicPath, TopicSpecification specification) throws TopicAddException;

    /**
     * @param path the path of a fan-out topic to remove
     */
    void removeTopic(String path);

    /**
     * @param selector selects fan-out topics to remove
     */
    void removeTopics(InternalTopicSelector selector);

    /**
     * @param origin the session that selected missing topics
     * @param topicSelector the selector
     * @return a notifier that passes the notification to the primary server, or null if it
     *         can't
     */
    MissingTopicNotifier getMissingTopicNotifier(SessionId origin, InternalTopicSelector topicSelector);
}
