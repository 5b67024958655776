/*
 * Passes inbound command service requests from internal clients to a ServiceRouter and counts each
 * request, response and error per service id in ServiceMetrics. The protocol version,
 * conversations and client type are all read from the given session. Responses and errors are
 * counted only when the caller invokes onResponse or onError for that service id.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.metrics.ServiceMetrics;
import com.dortaria.diffusion.v4.adapters.InboundServiceContext;

import java.io.IOException;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * {@link InboundServiceContext} implementation for internal clients.
 */
@Immutable
public final class ServerServiceContext implements InboundServiceContext<InternalClient> {

    private final ServiceRouter router;
    /**
     * Counters are looked up per service id on each call, so no per-service state is kept here.
     */
    private final ServiceMetrics<InternalClient> serviceMetrics;

    /**
     * Creates a client context for user services received by the cluster request router.
     *
     * @param router handler for command service messages
     * @param serviceMetrics command service metrics
     */
    public ServerServiceContext(ServiceRouter router, ServiceMetrics<InternalClient> serviceMetrics) {
        this.router = router;
        this.serviceMetrics = serviceMetrics;
    }

    @Override
    public ProtocolVersion getProtocolVersion(InternalClient session) {
        return session.getProtocolVersion();
    }

    @Override
    public ConversationSet getConversations(InternalClient session) {
        return session.getServiceWiring().getConversations();
    }

    @Override
    public ClientType getClientType(InternalClient session) {
        return session.getConnectionType().getClientType();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C, R> CompletionStage<?> onRequest(
            int serviceId,
            Service<C, R, ? super InternalClient> service,
            InternalClient session,
            IBytesInputStream input,
            ReadSerialiser<C> requestSerialiser)
            throws IOException {
        // The request is counted before routing, so it stays counted even if routeRequest throws
        // an IOException while decoding.
        serviceMetrics.inboundCountersFor(serviceId).incrementRequests(session);
        // The result stage is returned unchanged, so callers see the router's completion or
        // failure directly.
        return router.routeRequest(
                serviceId,
                requestSerialiser,
                // The router calls the service only with this session, which is an InternalClient.
                (Service<C, R, ? super SessionDescription>) (Service<C, R, ?>) service,
                session,
                input);
    }

    @Override
    public void onResponse(int serviceId) {
        // Unlike the request counter, the response and error counters are updated without a
        // session.
        serviceMetrics.inboundCountersFor(serviceId).incrementResponses();
    }

    @Override
    public void onError(int serviceId) {
        serviceMetrics.inboundCountersFor(serviceId).incrementErrors();
    }

    @Override
    public String toString() {
        return "Server service context";
    }
}
