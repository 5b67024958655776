package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.views.RemoteTopic;

import java.util.List;
import java.util.function.Consumer;

/**
 * The topics taken from one remote server, by path and by identifier.
 */
public interface RemoteTopics {

    /** @param topicPath a path @return the topic, or {@code null} */
    RemoteTopic findTopic(String topicPath);

    /** @param topicId an identifier @return the topic, or {@code null} */
    RemoteTopic findTopic(int topicId);

    /** @param remoteTopic a topic to add or replace */
    void putTopic(RemoteTopic remoteTopic);

    /** @param topicPath a path @return the removed topic, or {@code null} */
    RemoteTopic removeTopic(String topicPath);

    /** @param remoteTopicConsumer receives each topic */
    void forEach(Consumer<RemoteTopic> remoteTopicConsumer);

    /**
     * @param topicSelector a selector
     * @param remoteTopicConsumer receives each topic it selects
     */
    void forEachSelectedBy(InternalTopicSelector topicSelector, Consumer<RemoteTopic> remoteTopicConsumer);

    /** @return the removed topics */
    List<RemoteTopic> clear();
}
