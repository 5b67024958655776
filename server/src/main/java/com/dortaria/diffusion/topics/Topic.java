package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;

/**
 * The internal representation of a topic.
 */
public interface Topic extends IdentifiedTopicNode, BasicTopic {

    /**
     * Mark this topic as removed from the tree.
     *
     * @return Whether the topic was marked as removed
     */
    boolean markRemoved();

    /**
     * Resets the removed flag in the case a topic was unsuccessfully removed.
     */
    void unmarkRemoved();

    /**
     * @return true if the topic is removed
     */
    boolean isRemoved();

    /**
     * Notification that the topic has been removed
     */
    void onRemoved();

    /**
     * Compare and set the state of the topic.
     *
     * @param expect the expected state
     * @param update the new state
     *
     * @return true if the state was successfully set
     */
    boolean casState(TopicState expect, TopicState update);

    /**
     * Asserts the topic state is as expected then sets a new state.
     *
     * @param expect the expected state
     * @param update the new state
     *
     * @throws IllegalStateException if the state is not as expected
     */
    void assertAndSetState(TopicState expect, TopicState update) throws IllegalStateException;

    /**
     * Initialise the given topic metrics.
     * <p>
     * To be called immediately after the topic has been created but before it has been added to the topic tree. This
     * ensures the topic's metrics object is always initialised/read by other threads.
     *
     * @param topicMetrics
     *            the topic metrics
     */
    void initialiseTopicMetrics(TopicMetrics topicMetrics);

    /**
     * Replace the given topic metrics.
     *
     * @param topicMetrics
     *            the topic metrics
     */
    void replaceTopicMetrics(TopicMetrics topicMetrics);

    /**
     * @return the metrics
     */
    TopicMetrics getTopicMetrics();

    /**
     * Set whether this could be a session topic
     *
     * @param isPotentialSessionPath {@code true} if this could be a session topic; {@code false} otherwise
     */
    void setIsPotentialSessionPath(boolean isPotentialSessionPath);

    /**
     * @return details about the size of the topic.
     */
    FetchTopicSizeInfo getSizeInfo();

}
