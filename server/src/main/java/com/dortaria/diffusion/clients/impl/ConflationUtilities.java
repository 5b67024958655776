package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.PartitionedQueue;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.sum.LongAccumulator;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.function.Supplier;

/**
 * Conflation of the topic messages queued for a session. The queue is
 * partitioned by topic id, so the messages of a topic can be found and
 * replaced by the topic's latest value.
 */
@MultiplexerOnly
final class ConflationUtilities {

    private ConflationUtilities() {
    }

    /**
     * Queues a topic message, or, if a message for the same topic is already
     * queued, replaces the last such message with the latest value of the
     * topic instead.
     *
     * @param queue the session's queue
     * @param message the message to send
     * @param latestValue supplies the latest value of the topic, or
     *        {@code null} if the message is a value, which then replaces the
     *        queued one itself
     * @param messageFormat the format of the session's topic messages
     * @return the result of queueing
     */
    static OutboundMessageQueue.QueueResult conflateOrQueue(
        ServerOutboundMessageQueue queue,
        TopicMessage message,
        Supplier<TopicMessageSource> latestValue,
        TopicMessageFormat messageFormat) {

        final PartitionedQueue<Message> messages = queue.getPartitionedQueue();
        final int cursor = messages.tailPartitionCursor(message.getTopic().getTopicId());
        if (cursor == PartitionedQueue.NO_ELEMENT) {
            return queue.queue(message);
        }

        final TopicMessageSource latest = latestValue == null ? null : latestValue.get();
        final TopicMessage replacement = latest == null ? message : latest.messageFor(messageFormat);
        final Message replaced = messages.getAtCursor(cursor);
        messages.setAtCursor(cursor, replacement);
        return queue.updateStatistics(replacement.bodySize() - replaced.bodySize(), 0);
    }

    /**
     * Conflates the queued messages of one topic: every message but the last
     * is removed, and the last is replaced by the topic's latest value if it
     * has one. The changes to the queued bytes and messages are added to the
     * accumulators, for the caller to apply to the queue's statistics.
     *
     * @param topicId the topic id, which is the queue partition of the
     *        cursor
     * @param messageQueue the queue
     * @param tailCursor the cursor of the topic's last queued message
     * @param loadMessages the topic's load messages, or {@code null}
     * @param bytes accumulates the change in queued bytes
     * @param messages accumulates the change in queued messages
     * @param messageFormat the format of the session's topic messages
     */
    static void conflateTopic(
        int topicId,
        PartitionedQueue<Message> messageQueue,
        int tailCursor,
        TopicLoadMessages loadMessages,
        LongAccumulator bytes,
        LongAccumulator messages,
        TopicMessageFormat messageFormat) {

        if (tailCursor == PartitionedQueue.NO_ELEMENT) {
            return;
        }

        messageQueue.removeBefore(tailCursor, removed -> {
            bytes.add(-removed.bodySize());
            messages.add(-1L);
        });

        final TopicMessageSource latest = loadMessages == null ? null : loadMessages.latestValue();
        if (latest != null) {
            final TopicMessage replacement = latest.messageFor(messageFormat);
            final Message replaced = messageQueue.getAtCursor(tailCursor);
            messageQueue.setAtCursor(tailCursor, replacement);
            bytes.add(replacement.bodySize() - replaced.bodySize());
        }
    }
}
