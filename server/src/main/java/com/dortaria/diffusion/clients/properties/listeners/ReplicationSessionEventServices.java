package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletionStage;

/**
 * Extension to {@link SessionEventServices} for replication of local events.
 */
public interface ReplicationSessionEventServices
    extends SessionEventServices {

    /**
     * Registers a new listener for processing the session events received from
     * a peer over a particular connection.
     *
     * @param session the session from the replication connection.
     * @param request the request.
     * @return a list of errors, if any.
     */
    CompletionStage<ErrorReportList> registerPeerListener(
        ClusterPeerSession session,
        SessionEventListenerRegistrationRequest request);

    /**
     * De-Registers a listener created for the conversation from the session
     * established during a replication connection from the given peer when the
     * local node wishes to stop receiving peer events.
     * <p>
     * If no such listener exists nothing occurs.
     *
     * @param peerId the ID of the peer closing the listener.
     * @param cid the conversation ID to de-register.
     */
    void deregisterPeerListener(InternalSessionId peerId, ConversationId cid);

    /**
     * Tells the services that a local listener has been registered with a
     * remote peer.
     *
     * @param key the identity of the registration.
     * @param registration the registration to route events to.
     */
    void localListenerRegisteredWithPeer(
        SessionEventListenerKey key,
        ClusteredSessionEventRegistration registration);

    /**
     * Tells the services that a local listener has been de registered from a
     * remote peer.
     *
     * @param key the identity of the registration.
     */
    void localListenerDeregisteredFromPeer(SessionEventListenerKey key);

    /**
     * Tells the services about events received from a peer.
     *
     * @param peerSession the ID of the peer session to which the events belong.
     * @param events the received events.
     * @throws NoSuchConversationException
     *             when a listener with a matching conversation ID cannot be
     *             found on the peer session.
     */
    void onEventsFromPeer(
        InternalSessionId peerSession,
        SessionPropertiesEventBatch events)
        throws NoSuchConversationException;
}
