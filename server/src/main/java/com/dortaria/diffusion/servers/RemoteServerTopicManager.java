package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.ReferenceSourceMappings;

import java.util.function.Consumer;

/**
 * Manages the topics that topic views take from one remote server.
 */
public interface RemoteServerTopicManager {

    /** @return the name of the remote server */
    String getServerName();

    /** @param registry told of the remote server's connections */
    void register(RemoteServerRegistry registry);

    /** @param newView a topic view that uses the remote server */
    void addRemoteTopicView(TopicViewModel newView);

    /**
     * @param newView a topic view that replaces one of the same name
     * @param sourceMappings the mappings of the view's reference topics
     * @param toRemove receives the reference topics to remove
     * @param contextFactory creates the contexts of the view
     */
    void replaceRemoteTopicView(
        TopicViewModel newView,
        ReferenceSourceMappings sourceMappings,
        Consumer<ReferenceTopic> toRemove,
        TopicViewContextFactory contextFactory);

    /**
     * @param view a topic view inserted from another server
     * @param contextFactory creates the contexts of the view
     */
    void insertRemoteTopicView(TopicViewModel view, TopicViewContextFactory contextFactory);

    /**
     * @param viewName the name of a topic view
     * @param sourceMappings the mappings of the view's reference topics
     * @param toRemove receives the reference topics to remove
     * @return whether that was the last topic view of the manager
     */
    boolean removeRemoteTopicView(
        String viewName,
        ReferenceSourceMappings sourceMappings,
        Consumer<ReferenceTopic> toRemove);

    /** @param view a topic view to evaluate again for topics added since */
    void reevaluateTopicViewForAdds(TopicViewModel view);

    /**
     * @param path the path of a topic of the remote server
     * @return the topic, or {@code null}
     */
    RemoteTopic getRemoteTopic(String path);

    /**
     * @param topicId the identifier of a topic of the remote server
     * @return the topic, or {@code null}
     */
    RemoteTopic getRemoteTopic(int topicId);

    /** Stops managing the remote server's topics. */
    void dispose();
}
