/*
 * Holds a session's outbound messages in a topic-partitioned queue and keeps a byte total and the
 * per-class statistics shard in step with it. Queuing, polling, topic removal and in-place
 * conflation changes reported through updateStatistics all pass through changed, which adjusts
 * bytes, feeds the shard and re-checks thresholds. Limits are read from the current configuration
 * on every call, so reconfigure, extend and contract take effect at the next check.
 */
package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.NotThreadSafe;

/**
 * The outbound queue of a server session. It refuses messages beyond its maximum size, and
 * tells its owner when it fills past the upper threshold and again when it drains below the lower
 * one.
 */
@NotThreadSafe
@MultiplexerOnly
final class ServerOutboundMessageQueueImpl implements ServerOutboundMessageQueue {

    private final PartitionedQueue<Message> theQueue;
    private final ServerOutboundMessageQueueFactory.Callbacks theCallbacks;
    private final SessionClassStatistics.MultiplexerSessionClassStatistics theStatistics;
    /**
     * Replaced whole by reconfigure and read afresh by every limit and threshold check.
     */
    private OutboundQueueConfiguration theConfiguration;
    /**
     * Extra messages allowed above the maximum size, zero unless extend set it; while it is
     * non-zero the byte limit is not applied.
     */
    private int theExtension;
    private long theQueuedBytes;
    /**
     * Set when the upper notification fires, so it fires once per crossing and the lower one only
     * after it.
     */
    private boolean isAboveUpperThreshold;

    /**
     * Constructor.
     *
     * @param configuration the configuration
     * @param queue the queue to hold the messages
     * @param callbacks told of threshold crossings
     * @param statistics the statistics of the class of the session
     */
    ServerOutboundMessageQueueImpl(
        OutboundQueueConfiguration configuration,
        PartitionedQueue<Message> queue,
        ServerOutboundMessageQueueFactory.Callbacks callbacks,
        SessionClassStatistics.MultiplexerSessionClassStatistics statistics) {
        theConfiguration = configuration;
        theQueue = queue;
        theCallbacks = callbacks;
        theStatistics = statistics;
    }

    /**
     * Example: maximum 100, extension 20, 119 queued: one more makes 120, not over 120, so it
     * fits; at 120 queued the queue is full. A maximum of 0 bytes skips the byte test.
     */
    private boolean isFull(int extraMessages, long extraBytes) {
        final long maximumBytes = theConfiguration.getMaximumQueuedBytes();
        return theQueue.size() + extraMessages > theConfiguration.getMaximumQueueSize() + theExtension ||
            maximumBytes > 0 && theExtension == 0 && theQueuedBytes + extraBytes > maximumBytes;
    }

    @Override
    public QueueResult queue(Message message) {
        // Checked before adding, so a refused message leaves the queue and counters untouched.
        final int size = message.bodySize();
        if (isFull(1, size)) {
            return QueueResult.QUEUE_FULL;
        }
        theQueue.add(message);
        changed(1, size);
        return QueueResult.ACCEPTED;
    }

    @Override
    public Message peekMessage() {
        return theQueue.peek();
    }

    @Override
    public Message pollMessage() {
        final Message message = theQueue.poll();
        // An empty queue gives null and changes no counters.
        if (message != null) {
            changed(-1, -message.bodySize());
        }
        return message;
    }

    @Override
    public int size() {
        return theQueue.size();
    }

    @Override
    public long getQueuedBytes() {
        return theQueuedBytes;
    }

    @Override
    public PartitionedQueue<Message> getPartitionedQueue() {
        return theQueue;
    }

    @Override
    public QueueResult updateStatistics(long bytes, int messages) {
        // Conflation has already changed the queue, so this only records the deltas and tests the
        // limits with nothing extra added.
        changed(messages, bytes);
        return isFull(0, 0) ? QueueResult.QUEUE_FULL : QueueResult.ACCEPTED;
    }

    @Override
    public int removeMessagesForTopic(int topicId) {
        // One-element arrays let the lambda add up the count and bytes of each removed message.
        final int[] count = new int[1];
        final long[] bytes = new long[1];
        theQueue.removePartition(topicId, message -> {
            count[0]++;
            bytes[0] += message.bodySize();
        });
        changed(-count[0], -bytes[0]);
        return count[0];
    }

    private void changed(int messages, long bytes) {
        theQueuedBytes += bytes;
        theStatistics.queued(messages, bytes);
        checkThresholds();
    }

    private void checkThresholds() {
        final int maximum = theConfiguration.getMaximumQueueSize();
        // A maximum of 0 or less turns notifications off and avoids dividing by zero.
        if (maximum <= 0) {
            return;
        }
        // Rounded down and taken against the configured maximum without the extension; for example
        // 150 of 200 gives 75, which meets an upper threshold of 75.
        final long percent = theQueue.size() * 100L / maximum;
        final int upper = theConfiguration.getUpperThreshold();
        final int lower = theConfiguration.getLowerThreshold();
        if (!isAboveUpperThreshold && upper > 0 && percent >= upper) {
            isAboveUpperThreshold = true;
            theCallbacks.notifyUpperThreshold(upper);
        }
        else if (isAboveUpperThreshold && percent <= lower) {
            isAboveUpperThreshold = false;
            if (lower > 0) {
                theCallbacks.notifyLowerThreshold(lower);
            }
        }
    }

    @Override
    public OutboundQueueConfiguration getConfiguration() {
        return theConfiguration;
    }

    @Override
    public void reconfigure(OutboundQueueConfiguration configuration) {
        theConfiguration = configuration;
        // Checked at once because the new maximum or thresholds may put the current size across a
        // threshold; messages already queued stay even above a smaller maximum.
        checkThresholds();
    }

    @Override
    public void extend(int extension) {
        // A negative extension counts as none.
        theExtension = Math.max(0, extension);
    }

    @Override
    public void contract() {
        theExtension = 0;
    }

    @Override
    public String createSummary() {
        return theCallbacks.getOwner() + " queue: " + theQueue.size() + " of " +
            theConfiguration.getMaximumQueueSize() + (theExtension > 0 ? " + " + theExtension : "") +
            " messages, " + theQueuedBytes + " bytes";
    }

    @Override
    public String toString() {
        return createSummary();
    }
}
