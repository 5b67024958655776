package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessagePriority;

import net.jcip.annotations.NotThreadSafe;

/**
 * An indexed partitioned queue of messages that polls high priority messages first, oldest first,
 * and the others in order. High priority messages stay in their partitions, so conflation sees
 * them.
 */
@NotThreadSafe
final class PriorityIndexedPartitionedQueue extends IndexedPartitionedQueue<Message> {

    /**
     * At least the number of high priority messages queued. Elements removed other than by
     * {@link #poll()} leave it too high until the next search finds none.
     */
    private int theHighPriorityCount;

    /**
     * Constructor.
     *
     * @param numElements the initial capacity
     */
    PriorityIndexedPartitionedQueue(int numElements) {
        super(ConflatingMessageQueueFactory::topicClassifier, numElements);
    }

    private static boolean isHighPriority(Message message) {
        return message != null && message.getPriority() == MessagePriority.HIGH;
    }

    @Override
    protected void doAdd(Message e) {
        super.doAdd(e);
        if (isHighPriority(e)) {
            theHighPriorityCount++;
        }
    }

    @Override
    protected void postClear() {
        super.postClear();
        theHighPriorityCount = 0;
    }

    private int highPriorityCursor() {
        if (theHighPriorityCount > 0) {
            for (int c = headCursor(); c != NO_ELEMENT; c = nextCursor(c)) {
                if (isHighPriority(getAtCursor(c))) {
                    return c;
                }
            }
            theHighPriorityCount = 0;
        }
        return NO_ELEMENT;
    }

    @Override
    public Message peek() {
        final int c = highPriorityCursor();
        return c == NO_ELEMENT ? super.peek() : getAtCursor(c);
    }

    @Override
    public Message poll() {
        final int c = highPriorityCursor();
        final Message result = c == NO_ELEMENT ? super.poll() : removeAtCursor(c);
        if (isHighPriority(result)) {
            theHighPriorityCount--;
        }
        return result;
    }
}
