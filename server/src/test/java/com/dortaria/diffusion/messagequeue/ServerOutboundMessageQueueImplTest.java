/*
 * Builds session queues from ConflatingMessageQueueFactory with a message limit, a byte limit and
 * thresholds of 20 and 80. It then checks acceptance and refusal, threshold notices, byte
 * accounting, conflation done through the partitioned queue, topic removal and priority order.
 * Messages, topics and the Callbacks are JDK dynamic proxies that answer a few methods by name and
 * null otherwise. The callbacks record each notice as method name and first argument. Queue
 * statistics go to a multiplexer shard and reach SessionClassStatistics only after publish.
 */
package com.dortaria.diffusion.messagequeue;

import static com.dortaria.diffusion.messagequeue.OutboundMessageQueue.QueueResult.ACCEPTED;
import static com.dortaria.diffusion.messagequeue.OutboundMessageQueue.QueueResult.QUEUE_FULL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.MessagePriority;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification.TopicPriority;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

/**
 * Session queues made by {@link ConflatingMessageQueueFactory}: their limits, threshold
 * notices and the in-place conflation the session client applies to them.
 */
class ServerOutboundMessageQueueImplTest {

    private final List<String> notices = new ArrayList<>();
    private final SessionClassStatistics statistics = new SessionClassStatistics();
    private final SessionClassStatistics.MultiplexerSessionClassStatistics shard = statistics.newMultiplexerShard();

    private final ServerOutboundMessageQueueFactory.Callbacks callbacks =
        proxy(ServerOutboundMessageQueueFactory.Callbacks.class, (name, args) -> notices.add(name + " " + args[0]));

    private ServerOutboundMessageQueue queue(int messages, long bytes) {
        // With a byte limit of 0 the first test still accepts ten 10-byte messages, so only the
        // count limits it there; 20 and 80 come back as the arguments of the lower and upper
        // threshold notices.
        return new ConflatingMessageQueueFactory().create(
            new OutboundQueueConfiguration(messages, bytes, true, 20, 80), callbacks, shard);
    }

    /** A message that is not for a topic. */
    private static Message plain(int size) {
        return proxy(Message.class, (name, args) -> name.equals("bodySize") ? (Object) size : null);
    }

    private static TopicMessage topic(int id, TopicPriority priority, int contentSize) {
        final InternalTopicSpecification<?> specification = proxy(InternalTopicSpecification.class,
            (name, args) -> name.equals("getTopicPriority") ? priority : null);
        final MessageMultiplexerTopic topic = proxy(MessageMultiplexerTopic.class,
            (name, args) -> name.equals("getTopicId") ? (Object) id : name.equals("getTopicSpecification") ? specification : null);
        // Body size is content size plus 4: the conflation test counts 14 bytes for 10 of content
        // and 24 for 20.
        return TopicMessage.create((byte) 4, topic, new byte[contentSize], new byte[contentSize]);
    }

    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answers) {
        return type.cast(Proxy.newProxyInstance(
            type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> answers.apply(method.getName(), args)));
    }

    @Test
    void thresholdsAreCrossedOnceEachWayAndTheMaximumHolds() {
        final ServerOutboundMessageQueue queue = queue(10, 0);
        for (int i = 0; i < 10; i++) {
            assertEquals(ACCEPTED, queue.queue(plain(10)));
        }
        assertEquals(QUEUE_FULL, queue.queue(plain(10)));
        assertEquals(List.of("notifyUpperThreshold 80"), notices);

        // extend(2) lets an eleventh message in; after contract the limit is back to 10, and the
        // queue, holding 11, refuses the next.
        queue.extend(2);
        assertEquals(ACCEPTED, queue.queue(plain(10)));
        queue.contract();
        assertEquals(QUEUE_FULL, queue.queue(plain(10)));

        while (queue.size() > 3) {
            queue.pollMessage();
        }
        assertEquals(List.of("notifyUpperThreshold 80"), notices);
        // The lower notice comes only as the size falls from 3 to 2, which is 20% of 10.
        queue.pollMessage();
        assertEquals(List.of("notifyUpperThreshold 80", "notifyLowerThreshold 20"), notices);
        // Two 10-byte messages remain.
        assertEquals(20, queue.getQueuedBytes());

        // The shard's counts reach the class statistics only when published.
        shard.publish();
        assertEquals(2, statistics.getQueuedMessages());
        assertEquals(20, statistics.getQueuedBytes());
    }

    @Test
    void byteLimitRefusesAMessageThatWouldPassIt() {
        final ServerOutboundMessageQueue queue = queue(100, 100);
        assertEquals(ACCEPTED, queue.queue(plain(60)));
        // 60 + 41 = 101 passes the limit of 100, whereas 60 + 40 fills it exactly and is accepted.
        assertEquals(QUEUE_FULL, queue.queue(plain(41)));
        assertEquals(ACCEPTED, queue.queue(plain(40)));
        assertEquals(100, queue.getQueuedBytes());
    }

    @Test
    void conflationInPlaceKeepsOtherTopicsAndFreesTheQueue() {
        final ServerOutboundMessageQueue queue = queue(5, 0);
        final Message other = plain(1);
        queue.queue(topic(1, TopicPriority.DEFAULT, 10));
        queue.queue(topic(2, TopicPriority.DEFAULT, 10));
        queue.queue(other);
        queue.queue(topic(1, TopicPriority.DEFAULT, 10));
        final TopicMessage last = topic(1, TopicPriority.DEFAULT, 20);
        queue.queue(last);
        // Five messages already fill a limit of 5.
        assertEquals(QUEUE_FULL, queue.queue(topic(3, TopicPriority.DEFAULT, 1)));

        // As the session client conflates topic 1: drop its messages before the last.
        final PartitionedQueue<Message> messages = queue.getPartitionedQueue();
        final long[] change = new long[2];
        // The cursor marks topic 1's latest message, so the two earlier topic-1 messages go, each
        // adding -14 bytes and -1 message, and change ends as {-28, -2}.
        messages.removeBefore(messages.tailPartitionCursor(1), m -> {
            change[0] -= m.bodySize();
            change[1]--;
        });
        // Applies the deltas: 67 bytes and 5 messages become 39 and 3, and with room freed the
        // result is ACCEPTED.
        assertEquals(ACCEPTED, queue.updateStatistics(change[0], (int) change[1]));

        assertEquals(3, queue.size());
        assertEquals(14 + 1 + 24, queue.getQueuedBytes());
        // Only the topic 2 message is removed, leaving other ahead of last.
        assertEquals(1, queue.removeMessagesForTopic(2));
        assertSame(other, queue.pollMessage());
        assertSame(last, queue.pollMessage());
        assertEquals(0, queue.getQueuedBytes());
    }

    @Test
    void messagesAreSentByPriorityAndInOrderOnesOvertakeNone() {
        final ServerOutboundMessageQueue queue = queue(10, 0);
        final TopicMessage low = topic(8, TopicPriority.LOW, 1);
        final Message first = plain(1);
        final TopicMessage urgent = topic(7, TopicPriority.HIGH, 1);
        final TopicMessage later = topic(9, TopicPriority.DEFAULT, 1);
        queue.queue(low);
        queue.queue(first);
        queue.queue(urgent);
        queue.queue(later);

        // Queued third, the HIGH message still leads, and peek leaves it in place.
        assertSame(urgent, queue.peekMessage());
        assertSame(urgent, queue.pollMessage());
        // first and later then leave in the order they were queued, with the LOW message last.
        assertSame(first, queue.pollMessage());
        assertSame(later, queue.peekMessage());
        assertSame(later, queue.pollMessage());
        assertSame(low, queue.pollMessage());

        final Message inOrder = proxy(Message.class,
            (name, args) -> name.equals("getPriority") ? MessagePriority.IN_ORDER : name.equals("bodySize") ? (Object) 1 : null);
        queue.queue(low);
        queue.queue(inOrder);
        // The IN_ORDER message waits behind the LOW one queued before it.
        assertSame(low, queue.pollMessage());
        assertSame(inOrder, queue.pollMessage());
    }
}
