package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.comms.http.HTTPConnectionSession;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The server side of a client session, as the rest of the server sees it.
 */
public interface InternalClient extends ClientSession, Sender, HTTPConnectionSession {

    /**
     * @return the remote address of the client
     */
    String getRemoteAddress();

    /**
     * @return the name of the connector the client connected through
     */
    String getConnectorName();

    /**
     * @return the current message channel, or {@code null} if disconnected
     */
    MessageChannel getMessageChannel();

    /**
     * Starts a reconnection of the session.
     *
     * @return {@link ResponseCode#OK} if the session can be reconnected
     */
    ResponseCode startReconnection();

    /**
     * Changes the principal, roles and session properties of the session to
     * those of an authentication result.
     *
     * @param authenticationResult the properties from authentication
     */
    void changeIdentity(Map<String, String> authenticationResult);

    /**
     * @return the global permissions the current security context needs to
     * modify this session; none if it is the session itself
     */
    ImmutableEnumSet<GlobalPermission> canModifySession();

    /**
     * @return the time in milliseconds for which a disconnected session waits
     * for its client to reconnect
     */
    long getReconnectPeriod();

    /**
     * Records bytes sent to the client outside the multiplexer.
     *
     * @param bytesSent the number of bytes
     */
    void updateOutboundStatistics(int bytesSent);

    /**
     * Sets the queue notification thresholds of the session.
     *
     * @param lower the lower threshold
     * @param upper the upper threshold
     */
    void setQueueNotificationThresholds(int lower, int upper);

    /**
     * @return whether conflation is enabled for the session's queue
     */
    boolean isConflating();

    /**
     * @param conflate whether to conflate the session's queue
     */
    void setConflation(boolean conflate);

    /**
     * Checks that the client is still responsive, pinging it if need be.
     */
    void checkConnection();

    /**
     * Records the HTTP poll request waiting for messages for the session.
     *
     * @param channel the channel of the request
     * @param request the request
     */
    void setLastPollRequest(NonBlockingWritableNetworkChannel channel, InternalHTTPRequest request);

    /**
     * @return the key that selects the inbound thread for the session
     */
    Object inboundThreadAffinityKey();

    /**
     * Journals the release of a session lock held by the session.
     *
     * @param sessionLockAcquisition the released lock
     */
    void journalSessionLockReleased(SessionLockAcquisition sessionLockAcquisition);

    /**
     * Records whether the session satisfies the removal condition of a topic.
     *
     * @param topic the topic
     * @param satisfied whether the condition is satisfied
     */
    void setRemoteTopicRemovalState(Topic topic, boolean satisfied);

    /**
     * @return the topic selections of the session, by scope
     */
    CompletableFuture<Map<String, List<InternalTopicSelection>>> getTopicSelections();

    /**
     * Completes the reconnection of a session.
     *
     * @param remoteIPAddress the client's address
     * @param reconnectionRequest the request
     * @param handshake the inbound handshake
     * @param channelFactory creates the session's message channel
     * @param oldClientInfo the session details before the reconnection
     */
    void completeReconnection(
        String remoteIPAddress,
        ReconnectionRequest reconnectionRequest,
        InboundHandshake handshake,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory,
        ClientInfo oldClientInfo);
}
