package com.dortaria.diffusion.clients.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.messagequeue.ConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue.QueueResult;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.sum.LongAccumulator;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Conflation of a session's queue: a topic's queued messages are replaced by its latest value.
 */
class ConflationUtilitiesTest {

    private static final TopicMessageFormat FORMAT = TopicMessageFormat.UNCOMPRESSED_FORMAT;

    private final ServerOutboundMessageQueue queue = new ConflatingMessageQueueFactory().create(
        new OutboundQueueConfiguration(100, 0, true, 50, 90),
        (ServerOutboundMessageQueueFactory.Callbacks) proxy(ServerOutboundMessageQueueFactory.Callbacks.class, null),
        new SessionClassStatistics().newMultiplexerShard());

    private static Object proxy(Class<?> type, Object result) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> result);
    }

    private static MessageMultiplexerTopic topic(int id) {
        final Object specification = proxy(InternalTopicSpecification.class, InternalTopicSpecification.TopicPriority.DEFAULT);
        return (MessageMultiplexerTopic) Proxy.newProxyInstance(MessageMultiplexerTopic.class.getClassLoader(),
            new Class<?>[] {MessageMultiplexerTopic.class},
            (p, m, args) -> m.getName().equals("getTopicId") ? (Object) id :
                m.getName().equals("getTopicSpecification") ? specification : "topic" + id);
    }

    private static TopicMessage message(int topicId, int contentSize) {
        return TopicMessage.create((byte) 4, topic(topicId), new byte[0], new byte[contentSize]);
    }

    private static TopicMessageSource source(TopicMessage message) {
        return new TopicMessageSource() {
            @Override
            public TopicMessage messageFor(TopicMessageFormat format) {
                return message;
            }

            @Override
            public TopicMessageSource duplicate(MessageMultiplexerTopic newTopic) {
                return source(message.duplicate(newTopic));
            }

            @Override
            public byte[] valueOrDelta() {
                return message.getValueOrDelta();
            }
        };
    }

    private List<Message> queued() {
        return new ArrayList<>(queue.getPartitionedQueue());
    }

    @Test
    void queuedMessageOfATopicIsReplacedByItsLatestValueInPlace() {
        final TopicMessage first = message(1, 3);
        final TopicMessage other = message(2, 1);
        final TopicMessage latest = message(1, 10);
        queue.queue(first);
        queue.queue(other);
        final long bytes = queue.getQueuedBytes();

        assertEquals(QueueResult.ACCEPTED,
            ConflationUtilities.conflateOrQueue(queue, message(1, 5), () -> source(latest), FORMAT));
        assertEquals(List.of(latest, other), queued());
        assertEquals(bytes + 7, queue.getQueuedBytes());

        final TopicMessage third = message(3, 2);
        assertEquals(QueueResult.ACCEPTED, ConflationUtilities.conflateOrQueue(queue, third, () -> null, FORMAT));
        assertEquals(List.of(latest, other, third), queued());

        final TopicMessage update = message(2, 6);
        ConflationUtilities.conflateOrQueue(queue, update, () -> null, FORMAT);
        assertEquals(List.of(latest, update, third), queued());
    }

    @Test
    void conflatingATopicKeepsOnlyItsLastMessageAndCountsWhatWasRemoved() {
        final TopicMessage a1 = message(1, 3);
        final TopicMessage b = message(2, 1);
        final TopicMessage a2 = message(1, 4);
        final TopicMessage a3 = message(1, 5);
        List.of(a1, b, a2, a3).forEach(queue::queue);
        final LongAccumulator bytes = new LongAccumulator();
        final LongAccumulator messages = new LongAccumulator();
        final int tail = queue.getPartitionedQueue().tailPartitionCursor(1);

        ConflationUtilities.conflateTopic(1, queue.getPartitionedQueue(), tail, null, bytes, messages, FORMAT);
        assertEquals(List.of(b, a3), queued());
        assertEquals(-(a1.bodySize() + a2.bodySize()), bytes.getValue());
        assertEquals(-2, messages.getValue());

        final TopicMessage latest = message(1, 9);
        final TopicLoadMessages load = new TopicLoadMessages() {
            @Override
            public void forEach(Scope scope, Consumer<? super TopicMessageSource> consumer) {
                consumer.accept(source(latest));
            }

            @Override
            public TopicMessageSource latestValue() {
                return source(latest);
            }
        };
        ConflationUtilities.conflateTopic(
            1, queue.getPartitionedQueue(), queue.getPartitionedQueue().tailPartitionCursor(1), load, bytes, messages, FORMAT);
        assertEquals(List.of(b, latest), queued());
        assertEquals(-(a1.bodySize() + a2.bodySize()) + 4, bytes.getValue());
    }
}
