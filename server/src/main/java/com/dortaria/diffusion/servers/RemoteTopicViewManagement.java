package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.ReferenceSourceMappings;

import java.util.function.Consumer;

/**
 * Manages the topic views that take topics from remote servers.
 */
public interface RemoteTopicViewManagement {

    /** @param topicView a view added */
    void onRemoteTopicViewAdded(TopicViewModel topicView);

    /**
     * @param topicView a view removed
     * @param sourceMappings the mappings of the view's reference topics
     * @param toRemove receives the reference topics to remove
     */
    void onRemoteTopicViewRemoved(
        TopicViewModel topicView,
        ReferenceSourceMappings sourceMappings,
        Consumer<ReferenceTopic> toRemove);

    /**
     * @param oldView the view replaced
     * @param newView the new view
     * @param toRemove receives the reference topics to remove
     * @param sourceMappings the mappings of the view's reference topics
     * @param contextFactory creates the contexts of the new view
     */
    void onRemoteTopicViewReplaced(
        TopicViewModel oldView,
        TopicViewModel newView,
        Consumer<ReferenceTopic> toRemove,
        ReferenceSourceMappings sourceMappings,
        TopicViewContextFactory contextFactory);

    /**
     * @param newView a view inserted
     * @param contextFactory creates the contexts of the view
     */
    void onRemoteTopicViewInserted(TopicViewModel newView, TopicViewContextFactory contextFactory);

    /** @param topicView a view to evaluate again for topics added since */
    void reevaluateRemoteTopicViewForAdds(TopicViewModel topicView);

    /**
     * @param serverName a remote server
     * @param topicPath a path
     * @return the remote topic, or {@code null}
     */
    RemoteTopic getRemoteTopic(String serverName, String topicPath);

    /**
     * @param serverName a remote server
     * @param topicId an identifier
     * @return the remote topic, or {@code null}
     */
    RemoteTopic getRemoteTopic(String serverName, int topicId);
}
