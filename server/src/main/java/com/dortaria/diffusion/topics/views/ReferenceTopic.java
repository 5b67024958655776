package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.data.SourceTopic;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * A topic created by a topic view from a source topic. Its value comes from the source topic, which it can in turn be
 * a source for other views.
 */
public interface ReferenceTopic extends SourceTopic, ReferenceSource {

    /**
     * @return the topic whose value this topic takes
     */
    ReferenceSource getValueTopic();

    /**
     * @return the source topic that the view matched
     */
    ReferenceSource getMatchedTopic();

    /**
     * @return the view that created this topic
     */
    TopicViewModel getTopicView();

    /**
     * @param source a source topic
     * @param topicView a topic view
     * @return whether this topic was created by the view from the source topic
     */
    boolean wasCreatedBy(ReferenceSource source, TopicViewModel topicView);

    /**
     * Whether an update may change this topic. A topic takes one value for each update number, so that an update
     * that reaches it more than once changes it once. Must be called holding {@link #lock()}.
     *
     * @param evaluationContext the context of the update
     * @return whether the update may change this topic
     */
    boolean canBeUpdatedBy(TopicViewEvaluationContextUpdate evaluationContext);

    /**
     * Set the value of a new topic before it is published.
     *
     * @param initialValue the value
     */
    void initialiseValue(IBytes initialValue);

    /**
     * Publish a new value and evaluate the views of this topic.
     *
     * @param currentEvaluationContext the context of the update
     * @param oldValue the old value
     * @param newValue the new value
     */
    void newValue(TopicViewEvaluationContextUpdate currentEvaluationContext, IBytes oldValue, IBytes newValue);

    /**
     * Publish a delta and evaluate the views of this topic.
     *
     * @param currentEvaluationContext the context of the update
     * @param oldValue the old value
     * @param delta the delta
     * @param newValue the new value
     */
    void newDelta(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes delta,
        IBytes newValue);
}
