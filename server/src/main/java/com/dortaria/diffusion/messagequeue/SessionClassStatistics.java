package com.dortaria.diffusion.messagequeue;

import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * The outbound queue statistics of a class of sessions, such as those of a connector. Each
 * multiplexer keeps a shard, and publishes it to the totals from time to time.
 */
@ThreadSafe
public final class SessionClassStatistics {

    private final AtomicLong theQueuedMessages = new AtomicLong();
    private final AtomicLong theQueuedBytes = new AtomicLong();

    /**
     * @return a new shard for a multiplexer
     */
    public MultiplexerSessionClassStatistics newMultiplexerShard() {
        return new MultiplexerSessionClassStatistics();
    }

    /**
     * @return the number of messages queued, as last published
     */
    public long getQueuedMessages() {
        return theQueuedMessages.get();
    }

    /**
     * @return the number of bytes queued, as last published
     */
    public long getQueuedBytes() {
        return theQueuedBytes.get();
    }

    /**
     * A multiplexer's share of the statistics, changed only in its thread.
     */
    @NotThreadSafe
    public final class MultiplexerSessionClassStatistics {
        private long theMessagesDelta;
        private long theBytesDelta;

        private MultiplexerSessionClassStatistics() {
        }

        /**
         * @param messages the change in queued messages
         * @param bytes the change in queued bytes
         */
        public void queued(long messages, long bytes) {
            theMessagesDelta += messages;
            theBytesDelta += bytes;
        }

        /**
         * Adds the changes since the last publication to the totals.
         */
        public void publish() {
            if (theMessagesDelta != 0 || theBytesDelta != 0) {
                theQueuedMessages.addAndGet(theMessagesDelta);
                theQueuedBytes.addAndGet(theBytesDelta);
                theMessagesDelta = 0;
                theBytesDelta = 0;
            }
        }
    }
}
