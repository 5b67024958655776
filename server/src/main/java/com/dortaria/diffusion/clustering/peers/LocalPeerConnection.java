package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link ClusterPeerConnection} for connections to the
 * local node. It cannot provide a current session. It can still be used to
 * communicate with services that are hosted locally, including those that
 * listen to requests from cluster peers.
 *
 */
@Immutable
final class LocalPeerConnection implements ClusterPeerConnection {
    private final ServiceLocator serviceLocator;
    private final ClusterMember localMember;

    /**
     * Constructor.
     *
     * @param localMember The local cluster member.
     * @param serviceRegistry The {@link ServiceRegistry} of locally hosted
     *                        services.
     */
    LocalPeerConnection(ClusterMember localMember,
            ServiceRegistry<?> serviceRegistry) {
        this.localMember = localMember;
        // Built once. Each obtainService call still looks services up in the registry, so services
        // registered later are found.
        this.serviceLocator = new LocalServiceLocator(serviceRegistry);
    }

    @Override
    public <C, R, S extends SessionDescription> CompletionStage<R> onRequest(
            int serviceId,
            Service<C, R, ? super S> service,
            S session,
            IBytesInputStream requestStream,
            ReadSerialiser<C> requestSerialiser) {
        // Decoding happens here, before the service is called. A read failure never reaches the
        // service.
        final C request;
        try {
            request = requestSerialiser.read(requestStream);
        }
        catch (IOException e) {
            // Propagate the read failure as a failed stage.
            return CompletableFuture.failedFuture(e);
        }
        return service.onRequest(session, request);
    }

    @Override
    public ServiceLocator getServiceLocator() {
        return serviceLocator;
    }

    /**
     * The local node has no session, so this always throws. Callers must not ask a local
     * connection for its session.
     */
    @Override
    public ClusterPeerSession getCurrentSession() {
        throw new UnsupportedOperationException(
                "Cannot provide session of local connection."
        );
    }

    @Override
    public ClusterMember getPeerClusterMember() {
        return localMember;
    }

    @Override
    public String toString() {
        // Only the class name is reported. The member is not included.
        return getClass().getSimpleName();
    }

}
