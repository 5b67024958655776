package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessagePriority;

import net.jcip.annotations.NotThreadSafe;

/**
 * An indexed partitioned queue of messages that polls high priority messages first, oldest first,
 * then the others in order, low priority messages last. An in order message never overtakes a
 * message queued before it. Prioritised messages stay in their partitions, so conflation sees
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
     * At least the number of low priority messages queued. Elements removed other than by
     * {@link #poll()} leave it too high until the queue is found empty.
     */
    private int theLowPriorityCount;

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

    private static boolean isLowPriority(Message message) {
        return message != null && message.getPriority() == MessagePriority.LOW;
    }

    @Override
    protected void doAdd(Message e) {
        super.doAdd(e);
        if (isHighPriority(e)) {
            theHighPriorityCount++;
        } else if (isLowPriority(e)) {
            theLowPriorityCount++;
        }
    }

    @Override
    protected void postClear() {
        super.postClear();
        theHighPriorityCount = 0;
        theLowPriorityCount = 0;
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

    private int notLowPriorityCursor() {
        if (theLowPriorityCount > 0) {
            for (int c = headCursor(); c != NO_ELEMENT; c = nextCursor(c)) {
                final MessagePriority priority = getAtCursor(c).getPriority();
                if (priority != MessagePriority.LOW) {
                    return priority == MessagePriority.IN_ORDER ? NO_ELEMENT : c;
                }
            }
            if (headCursor() == NO_ELEMENT) {
                theLowPriorityCount = 0;
            }
        }
        return NO_ELEMENT;
    }

    private int nextCursorToPoll() {
        final int c = highPriorityCursor();
        return c == NO_ELEMENT ? notLowPriorityCursor() : c;
    }

    @Override
    public Message peek() {
        final int c = nextCursorToPoll();
        return c == NO_ELEMENT ? super.peek() : getAtCursor(c);
    }

    @Override
    public Message poll() {
        final int c = nextCursorToPoll();
        final Message result = c == NO_ELEMENT ? super.poll() : removeAtCursor(c);
        if (isHighPriority(result)) {
            theHighPriorityCount--;
        } else if (isLowPriority(result)) {
            theLowPriorityCount--;
        }
        return result;
    }
}
