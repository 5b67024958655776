package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.message.MessageConsumer;

/**
 * Parses the messages that a client sends in the body of an HTTP request.
 */
public interface HTTPMessageParser {

    /**
     * Packs the counts of the messages parsed into one result.
     *
     * @param messageCount the number of messages
     * @param billedMessageCount the number of billed messages
     * @return the message count in the high 32 bits, the billed count in the low 32 bits
     */
    static long messageCountsToResult(int messageCount, int billedMessageCount) {
        return (long) messageCount << 32 | billedMessageCount & 0xFFFFFFFFL;
    }

    /**
     * @param result a result of {@link #parseMessages}
     * @return the number of messages
     */
    static int messageCount(long result) {
        return (int) (result >>> 32);
    }

    /**
     * @param result a result of {@link #parseMessages}
     * @return the number of billed messages
     */
    static int billedMessageCount(long result) {
        return (int) result;
    }

    /**
     * Parses the messages of a request and gives each to a consumer.
     *
     * @param request the request
     * @param connectionType the type of connection
     * @param consumer receives the messages
     * @return the counts, as {@link #messageCountsToResult} packs them
     * @throws ParseHTTPException if the body is not valid
     */
    long parseMessages(InternalHTTPRequest request, InternalConnectionType connectionType, MessageConsumer consumer)
        throws ParseHTTPException;
}
