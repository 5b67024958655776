package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;

/**
 * The interface for a topic.
 */
public interface Topic extends IdentifiedTopicNode, BasicTopic {

  /**
   * Mark the topic as removed and return whether the marking was committed or not.
   * <p>
   * If there is a original topic for this topic this operation will delegate the
   * marking of removal operation to the original topic. Removal otherwise consists of two steps.
   * <ol>
   * <li>Freeze the topic before any new aliasing or copying can occur.</li>
   * <li>Mark the topic as removed.</li>
   * </ol>
   * In case of error the rollback for the first step is to unfreeze
   * {@link #unmarkRemoved() unfreeze} the topic.
   * If the topic has aliases then they all need to be marked as removed. Once the removal operations
   * have been persisted {@link #onRemoved() onRemoved} is called to do the steps necessary to
   * tidy up any unannounced topics once nothing has a race condition with the operation.
   *
   * @return return true if the attempt to mark the topic as removed is committed, false otherwise
   */
  boolean markRemoved();

  /**
   * Unmark the topic as removed, {@link #markRemoved() the forward operation}.
   * <p>
   * If there is a original topic for this topic this operation will delegate the
   * unmarking of removal operation to the original topic.
   */
  void unmarkRemoved();

  /**
   * Do any necessary cleanup after the topic is marked as removed and the marking is operation is persisted.
   * If there is a original topic for this topic this operation will delegate the
   * removal operation to the original topic.
   */
  void onRemoved();

  /**
   * If the current state matches the expected state atomically assigns the new state.
   *
   * @param expectedState the expected state of the topic
   * @param newState      the new state of the topic
   *
   * @return true if the current state matches the expected state
   */
  boolean casState(TopicState expectedState, TopicState newState);

  /**
   * Assert the current state and atomically set the new state.
   *
   * @param expectedState the expected state of the topic
   * @param newState      the new state of the topic
   *
   * @throws IllegalStateException if the assertion fails
   */
  void assertAndSetState(TopicState expectedState, TopicState newState) throws IllegalStateException;

  /**
   * Sets the topic metrics.
   *
   * @param metrics the topic metrics
   */
  void initialiseTopicMetrics(TopicMetrics metrics);

  /**
   * Sets the topic metrics retaining existing metric values.
   *
   * @param metrics the topic metrics to use
   */
  void replaceTopicMetrics(TopicMetrics metrics);

  /**
   * @return the topic metrics
   */
  TopicMetrics getTopicMetrics();

  /**
   * Set to true if this topic could be a session path.
   *
   * <p>Controls whether it is able to generate a {@code _SESSIONS} topic.
   */
  void setIsPotentialSessionPath(boolean isPotentialSessionPath);

  /**
   * Gets the {@link FetchTopicSizeInfo} for this topic.
   *
   * @return the size info.
   */
  FetchTopicSizeInfo getSizeInfo();
}
