package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.NotThreadSafe;

/**
 * Sums the sizes of the load messages of topics, for diagnostic reports.
 */
@NotThreadSafe
@MultiplexerOnly
public final class MessageSizeAccumulator {

    private long total;

    /**
     * @param messages the load messages of a topic
     * @return the total size of their values and deltas
     */
    public long totalMessageSize(TopicLoadMessages messages) {
        total = 0;
        messages.forEach(TopicLoadMessages.Scope.ALL_MESSAGES, source -> total += source.valueOrDelta().length);
        return total;
    }
}
