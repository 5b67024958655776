package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.Set;

/**
 * Receives changes to the topic views and applies them to the topics.
 */
public interface TopicViewsListener {

    /**
     * @param topicView the view created
     */
    void onViewCreated(TopicViewModel topicView);

    /**
     * @param oldView the view replaced
     * @param newView the view that replaced it
     * @param subsequentViews the names of the views that follow the view in precedence
     */
    void onViewReplaced(TopicViewModel oldView, TopicViewModel newView, Set<String> subsequentViews);

    /**
     * @param topicView the view removed
     * @param subsequentViews the names of the views that followed the view in precedence
     */
    void onViewRemoved(TopicViewModel topicView, Set<String> subsequentViews);

    /**
     * Re-evaluate a source topic against a view, if the topics lock is free.
     *
     * @param topic the source topic
     * @param viewName the view name
     * @param oldValue the value of the source topic when the re-evaluation was requested
     * @return {@code false} if the lock was not free
     */
    boolean tryReevaluateTopicAgainstTopicView(ReferenceSource topic, String viewName, IBytes oldValue);

    /**
     * Re-evaluate a view for every source topic, if the topics lock is free.
     *
     * @param viewName the view name
     * @return {@code false} if the lock was not free
     */
    boolean tryReevaluateTopicViewForAdds(String viewName);
}
