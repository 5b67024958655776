package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.timeout.Cancellable;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts the requests that carry a session's messages back in the order of their sequence numbers,
 * which the client gives them from 0, and parses their messages in that order. A request that arrives
 * ahead of a missing one waits for it; if the missing one has not arrived within the message
 * sequence timeout, the session's channel is closed.
 */
@ThreadSafe
public final class HTTPMessageChannelRequestQueue {

    private static final Logger LOG = LoggerFactory.getLogger(HTTPMessageChannelRequestQueue.class);

    private final long theSequenceTimeout;

    @GuardedBy("this")
    private final Map<Integer, InternalHTTPRequest> theWaiting = new TreeMap<>();
    @GuardedBy("this")
    private int theNextSequence;
    @GuardedBy("this")
    private Cancellable theGapTimeout;

    /**
     * Constructor.
     *
     * @param sequenceTimeout how long a request waits for a missing earlier one, in milliseconds
     */
    public HTTPMessageChannelRequestQueue(long sequenceTimeout) {
        theSequenceTimeout = sequenceTimeout;
    }

    /**
     * Queues a request and parses the messages of every request that is now in order.
     *
     * @param sequence the sequence number of the request
     * @param request the request
     * @param channel the session's channel
     * @param listener receives the messages
     * @param connectionType the type of connection
     * @param parser parses the messages
     * @param timeout schedules the sequence timeout
     */
    public synchronized void queueAndProcess(
        int sequence,
        InternalHTTPRequest request,
        HTTPMessageChannel channel,
        MessageChannelListener listener,
        InternalConnectionType connectionType,
        HTTPMessageParser parser,
        TimeoutSupervisor timeout) {

        if (sequence < theNextSequence) {
            LOG.debug("Discarding repeated HTTP request {} for {}", sequence, channel);
            return;
        }
        theWaiting.put(sequence, request);
        InternalHTTPRequest next;
        while ((next = theWaiting.remove(theNextSequence)) != null) {
            try {
                final long counts = parser.parseMessages(next, connectionType, listener::messageReceived);
                listener.updateInboundStatistics(
                    HTTPMessageParser.messageCount(counts),
                    HTTPMessageParser.billedMessageCount(counts),
                    next.size());
            }
            catch (ParseHTTPException e) {
                LOG.debug("Invalid HTTP request {} for {}", theNextSequence, channel, e);
                channel.close(MessageChannelClosedReason.CONNECTION_LOST, e);
                return;
            }
            theNextSequence++;
        }
        if (theGapTimeout != null) {
            theGapTimeout.cancel();
            theGapTimeout = null;
        }
        if (!theWaiting.isEmpty()) {
            final int missing = theNextSequence;
            theGapTimeout = timeout.scheduleTimeout(now -> onGapTimeout(missing, channel), theSequenceTimeout,
                TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void onGapTimeout(int missing, HTTPMessageChannel channel) {
        if (theNextSequence == missing && !theWaiting.isEmpty()) {
            LOG.debug("HTTP request {} for {} did not arrive", missing, channel);
            theWaiting.clear();
            channel.close(MessageChannelClosedReason.CONNECTION_LOST, null);
        }
    }
}
