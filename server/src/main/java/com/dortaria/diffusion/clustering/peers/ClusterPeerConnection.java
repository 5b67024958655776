package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.util.concurrent.CompletionStage;

/**
 * Top level interface for connections to cluster peers.
 *
 */
public interface ClusterPeerConnection {

    /**
     * Execute a command received by this peer.
     *
     * @param <C> The command type.
     * @param <R> The response type.
     * @param <S> The session type.
     * @param serviceId The ID of the service that will receive this command.
     * @param service The service.
     * @param session The session where the service would normally be invoked.
     * @param input The request.
     * @param requestSerialiser The request serialiser.
     * @return a future that will complete when the request has been executed.
     */
    <C, R, S extends SessionDescription>
    CompletionStage<?> onRequest(
        int serviceId,
        Service<C, R, ? super S> service,
        S session,
        IBytesInputStream input,
        ReadSerialiser<C> requestSerialiser);

    /**
     * Returns the service locator which should be used to reach services through this peer connection (even if
     * the peer is disconnected).
     *
     * @return {@link ServiceLocator}
     */
    ServiceLocator getServiceLocator();

    /**
     * @return the current session to the peer, null if no session is connected.
     */
    ClusterPeerSession getCurrentSession();

    /**
     *
     * @return the cluster member.
     */
    ClusterMember getPeerClusterMember();
}
