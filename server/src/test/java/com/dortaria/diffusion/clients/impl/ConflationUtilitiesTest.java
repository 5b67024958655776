/*
 * Checks that conflation keeps one message per topic in a session's outbound queue. A queued
 * message of a topic gives way, in its position, to the topic's latest value, and the queue's byte
 * count and the removal accumulators follow each change. The helpers build topics, sources and
 * loads from dynamic proxies, so no real topic or session is needed.
 */
package com.dortaria.diffusion.clients.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * Conflation of a session's queue: the queued messages of a topic give way to its latest value.
 */
class ConflationUtilitiesTest {

    private static final TopicMessageFormat FORMAT = TopicMessageFormat.UNCOMPRESSED_FORMAT;

    /**
     * Its callbacks proxy answers null to every call.
     */
    private final ServerOutboundMessageQueue queue = new ConflatingMessageQueueFactory().create(
        new OutboundQueueConfiguration(100, 0, true, 50, 90),
        proxy(ServerOutboundMessageQueueFactory.Callbacks.class, method -> null),
        new SessionClassStatistics().newMultiplexerShard());

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> result) {
        // Every method of the proxy answers with the function applied to the method's name and
        // ignores its arguments.
        return (T) Proxy.newProxyInstance(
            type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> result.apply(m.getName()));
    }

    private static TopicMessage message(int topicId, int contentSize) {
        final Object specification =
            proxy(InternalTopicSpecification.class, m -> InternalTopicSpecification.TopicPriority.DEFAULT);
        // The topic answers with its id and its specification, whose every method gives the
        // default priority; any other method gives t followed by the id.
        final MessageMultiplexerTopic topic = proxy(MessageMultiplexerTopic.class,
            m -> m.equals("getTopicId") ? (Object) topicId :
                m.equals("getTopicSpecification") ? specification : "t" + topicId);
        return TopicMessage.create((byte) 4, topic, new byte[0], new byte[contentSize]);
    }

    private static TopicMessageSource source(TopicMessage message) {
        return proxy(TopicMessageSource.class, m -> message);
    }

    private List<Object> queued() {
        return new ArrayList<>(queue.getPartitionedQueue());
    }

    @Test
    void queuedMessageOfATopicIsReplacedByItsLatestValueInPlace() {
        final TopicMessage other = message(2, 1);
        final TopicMessage latest = message(1, 10);
        queue.queue(message(1, 3));
        queue.queue(other);
        final long bytes = queue.getQueuedBytes();

        // The queued topic-1 message takes the supplier's latest value rather than the incoming
        // message, and it stays ahead of topic 2's.
        assertEquals(QueueResult.ACCEPTED,
            ConflationUtilities.conflateOrQueue(queue, message(1, 5), () -> source(latest), FORMAT));
        assertEquals(List.of(latest, other), queued());
        // The byte count rises by the change in content size: 10 minus 3 is 7.
        assertEquals(bytes + 7, queue.getQueuedBytes());

        final TopicMessage third = message(3, 2);
        // Topic 3 has nothing queued, so its message goes to the tail; the supplier here yields
        // null.
        ConflationUtilities.conflateOrQueue(queue, third, () -> null, FORMAT);
        assertEquals(List.of(latest, other, third), queued());
    }

    @Test
    void conflatingATopicKeepsOnlyItsLastMessageAndCountsWhatWasRemoved() {
        final TopicMessage b = message(2, 1);
        final TopicMessage a3 = message(1, 5);
        List.of(message(1, 3), b, message(1, 4), a3).forEach(queue::queue);
        final LongAccumulator bytes = new LongAccumulator();
        final LongAccumulator messages = new LongAccumulator();

        // With no loads given, the earlier topic-1 messages are removed and the last one, a3,
        // stays in place.
        ConflationUtilities.conflateTopic(1, queue.getPartitionedQueue(),
            queue.getPartitionedQueue().tailPartitionCursor(1), null, bytes, messages, FORMAT);
        assertEquals(List.of(b, a3), queued());
        // The accumulators record removals as negative deltas: two messages, and 15 bytes by the
        // format's count, which is more than the 7 content bytes of the two.
        assertEquals(-15, bytes.getValue());
        assertEquals(-2, messages.getValue());

        final TopicMessage latest = message(1, 9);
        ConflationUtilities.conflateTopic(
            1, queue.getPartitionedQueue(), queue.getPartitionedQueue().tailPartitionCursor(1),
            proxy(TopicLoadMessages.class, m -> source(latest)), bytes, messages, FORMAT);
        // Given loads whose every method yields latest, a3 is replaced in place, and the byte
        // delta rises by 4, which is 9 minus 5, taking it from -15 to -11.
        assertEquals(List.of(b, latest), queued());
        assertEquals(-11, bytes.getValue());
    }
}
