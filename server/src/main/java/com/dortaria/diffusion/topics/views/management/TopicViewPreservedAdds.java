package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;

/**
 * Adds or updates the reference topics of views that preserve topics in the background, outside the locks held
 * while a source topic is evaluated.
 */
public interface TopicViewPreservedAdds {

    /**
     * Queue the addition or update of a reference topic.
     *
     * @param path the reference topic path
     * @param matchedTopic the source topic
     * @param specification the reference topic specification
     * @param topicView the view
     * @param currentEvaluationContext the context of the update
     * @param value the value
     */
    void queueAddOrUpdate(
        String path,
        ReferenceSource matchedTopic,
        TopicSpecification specification,
        TopicViewModel topicView,
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes value);

    /**
     * If an addition or update of the reference topic at a path is queued, replace it with this one.
     *
     * @param path the reference topic path
     * @param matchedTopic the source topic
     * @param specification the reference topic specification
     * @param topicView the view
     * @param currentEvaluationContext the context of the update
     * @param value the value
     * @return whether one was queued and has been replaced
     */
    boolean queueUpdateIfPending(
        String path,
        ReferenceSource matchedTopic,
        TopicSpecification specification,
        TopicViewModel topicView,
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes value);
}
