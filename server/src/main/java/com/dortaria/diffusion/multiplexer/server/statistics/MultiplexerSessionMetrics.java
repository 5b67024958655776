package com.dortaria.diffusion.multiplexer.server.statistics;

import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.NotThreadSafe;

/**
 * Counts the messages a multiplexer sends to one session until they are passed to the session's
 * metrics.
 */
@NotThreadSafe
@MultiplexerOnly
public final class MultiplexerSessionMetrics {

    private long outboundMessages;
    private long outboundBilledMessages;
    private long outboundBytes;

    /**
     * Counts messages sent.
     *
     * @param messages the number of messages
     * @param billedMessages the number of messages billed
     * @param bytes the number of bytes
     */
    public void onMessagesSent(int messages, int billedMessages, int bytes) {
        outboundMessages += messages;
        outboundBilledMessages += billedMessages;
        outboundBytes += bytes;
    }

    /**
     * @return the number of messages sent
     */
    public long getOutboundMessages() {
        return outboundMessages;
    }

    /**
     * @return the number of messages billed
     */
    public long getOutboundBilledMessages() {
        return outboundBilledMessages;
    }

    /**
     * @return the number of bytes sent
     */
    public long getOutboundBytes() {
        return outboundBytes;
    }

    /**
     * Starts counting again from zero.
     */
    public void clear() {
        outboundMessages = 0;
        outboundBilledMessages = 0;
        outboundBytes = 0;
    }
}
