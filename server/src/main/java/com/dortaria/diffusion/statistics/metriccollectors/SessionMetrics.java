package com.dortaria.diffusion.statistics.metriccollectors;

/**
 * The metrics to which a session contributes.
 */
public interface SessionMetrics {

    /**
     * Count a session that has opened.
     */
    void incrementOpenSessions();

    /**
     * Count a session that has closed.
     */
    void decrementOpenSessions();

    /**
     * Count a session that has connected.
     */
    void incrementConnectedSessions();

    /**
     * Count a session that has disconnected.
     */
    void decrementConnectedSessions();

    /**
     * Count messages received from a session.
     *
     * @param messageCount the number of messages
     * @param billedMessageCount the number of billed messages
     * @param bytesReceived the number of bytes
     */
    void updateInboundMessages(long messageCount, long billedMessageCount, long bytesReceived);

    /**
     * Count messages sent to a session.
     *
     * @param messageCount the number of messages
     * @param billedMessageCount the number of billed messages
     * @param bytesSent the number of bytes
     */
    void updateOutboundMessages(long messageCount, long billedMessageCount, long bytesSent);
}
