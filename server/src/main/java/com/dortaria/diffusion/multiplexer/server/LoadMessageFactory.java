package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;

import java.util.function.Function;

/**
 * Creates, for the topic of one multiplexer, the messages that bring a new subscriber up to date.
 */
@FunctionalInterface
public interface LoadMessageFactory extends Function<MessageMultiplexerTopic, TopicLoadMessages> {
}
