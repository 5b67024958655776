package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.service.wiring.ServiceWiringFactory;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.MessagePriority;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * Gives each client session the wiring through which the server calls the services of the
 * client: a request is sent as a service message in a new conversation of the session, and the
 * client's response or error ends the conversation.
 */
@Immutable
public final class ServiceWiringFactoryImpl implements ServiceWiringFactory {

    private final SerialisationContext serialisers;

    /**
     * Constructor.
     *
     * @param serialisers the serialisers
     */
    public ServiceWiringFactoryImpl(SerialisationContext serialisers) {
        this.serialisers = serialisers;
    }

    /**
     * Creates the wiring of a session, which must be an {@link InternalClient}, the sessions that
     * have a connection to send requests down.
     */
    @Override
    public ServiceWiring createServiceWiring(ClientSession session) {
        final InternalClient client = (InternalClient) session;
        final ConversationSet conversations = new ConversationSet();
        final ServiceLocator locator = new ClientServiceLocator(client, conversations);
        return new ServiceWiring() {
            @Override
            public ServiceLocator getServiceLocator() {
                return locator;
            }

            @Override
            public ConversationSet getConversations() {
                return conversations;
            }
        };
    }

    /**
     * Locates the services of a client session.
     */
    private final class ClientServiceLocator implements ServiceLocator {
        private final InternalClient client;
        private final ConversationSet conversations;

        ClientServiceLocator(InternalClient client, ConversationSet conversations) {
            this.client = client;
            this.conversations = conversations;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
            final ClientType clientType = client.getConnectionType().getClientType();
            final int protocolVersion = client.getProtocolVersion().asByte();
            final Serialiser<C> requestSerialiser =
                definition.requestSerialiserFor(serialisers, clientType, protocolVersion);
            final Serialiser<R> responseSerialiser =
                definition.responseSerialiserFor(serialisers, clientType, protocolVersion);
            if (requestSerialiser == null || responseSerialiser == null) {
                return (ServiceReference<C, R>) UNSUPPORTED_SERVICE;
            }
            return new ClientServiceReference<>(definition.getID(), requestSerialiser, responseSerialiser);
        }

        @Override
        public String toString() {
            return "ServiceLocator for " + client;
        }

        /**
         * A reference to one service of the client session.
         */
        private final class ClientServiceReference<C, R> implements ServiceReference<C, R> {
            private final int serviceId;
            private final Serialiser<C> requestSerialiser;
            private final Serialiser<R> responseSerialiser;

            ClientServiceReference(int serviceId, Serialiser<C> requestSerialiser, Serialiser<R> responseSerialiser) {
                this.serviceId = serviceId;
                this.requestSerialiser = requestSerialiser;
                this.responseSerialiser = responseSerialiser;
            }

            @Override
            public CompletableFuture<R> sendCommand(C command) {
                final CompletableFuture<R> result = new CompletableFuture<>();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    requestSerialiser.write(out, command);
                }
                catch (IOException e) {
                    result.completeExceptionally(e);
                    return result;
                }
                final ConversationId cid = conversations.newConversation(
                    c -> client.send(ServiceMessage.create(
                        ServiceMessage.Type.REQUEST, serviceId, c, IBytes.toIBytes(out.toByteArray()), MessagePriority.DEFAULT)),
                    new ResponseHandler() {
                        @Override
                        public boolean onResponse(ConversationId c, Object response) {
                            complete(result, (ServiceMessage) response);
                            return true;
                        }

                        @Override
                        public void onDiscard(ConversationId c, Throwable reason) {
                            result.completeExceptionally(reason == null ? new SessionClosedException() : reason);
                        }
                    });
                result.whenComplete((r, e) -> {
                    if (e instanceof CancellationException) {
                        conversations.discard(cid, e);
                    }
                });
                return result;
            }

            private void complete(CompletableFuture<R> result, ServiceMessage response) {
                try {
                    if (response.getType() == ServiceMessage.Type.ERROR) {
                        result.completeExceptionally(ServiceAdapter.readError(response));
                    }
                    else {
                        result.complete(responseSerialiser.read(response.getBody().asInputStream()));
                    }
                }
                catch (IOException e) {
                    result.completeExceptionally(e);
                }
            }

            @Override
            public CompletableFuture<R> sendCommand(C command, UnaryOperator<Throwable> failureTranslator) {
                final CompletableFuture<R> result = new CompletableFuture<>();
                sendCommand(command).whenComplete((r, e) -> {
                    if (e == null) {
                        result.complete(r);
                    }
                    else {
                        result.completeExceptionally(failureTranslator.apply(
                            e instanceof CompletionException && e.getCause() != null ? e.getCause() : e));
                    }
                });
                return result;
            }

            @Override
            public String toString() {
                return "Service " + serviceId + " of " + client;
            }
        }
    }
}
