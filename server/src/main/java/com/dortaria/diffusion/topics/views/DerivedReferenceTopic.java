package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;

import java.util.function.Function;

/**
 * A topic that has been derived from an underlying source.
 *
 * @param <V> the value type of the derived topic
 *
 */
public interface DerivedReferenceTopic<V> extends ReferenceTopic {

  /**
   * Update the target value using the {@link TopicViewEvaluationContextUpdate update evaluation context} provided
   * and the new value provided.
   *
   * @param evaluationContext
   *          the update evaluation context
   * @param newValue
   *          the new value of the derived topic
   */
  void newValue(TopicViewEvaluationContextUpdate evaluationContext, IBytes newValue);

  /**
   * Update the derived topic with the delta provided.
   *
   * @param event
   *          the delta for the derived topic
   */
  void newDelta(IBytes event);

  /**
   * Returns a factory for creating the {@link TopicLoadMessages} for an instance of this
   * derived topic.
   *
   * @return
   *          a factory for the topic load messages for the topic
   */
  Function<MessageMultiplexerTopic, TopicLoadMessages> getLoadMessagesFactory();

}
