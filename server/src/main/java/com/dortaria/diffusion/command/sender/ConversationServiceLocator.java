/*
 * Turns a service definition into a reference that sends requests to one remote party and
 * completes a future with the reply. obtainService picks the request and response serialisers for
 * the party's client type and protocol version at that moment. Each sendCommand serialises the
 * command, then opens a conversation whose opener sends a REQUEST service message carrying the
 * conversation ID. The response handler decodes the party's reply, or turns its error into a
 * failure. Cancelling the returned future discards the conversation, and a discarded conversation
 * fails the future.
 */
package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.MessagePriority;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.jcip.annotations.ThreadSafe;

/**
 * Locates the services of a remote party: a request is sent as a service message in a new
 * conversation, and the party's response or error ends the conversation.
 */
@ThreadSafe
public final class ConversationServiceLocator implements ServiceLocator {

    private final SerialisationContext serialisers;
    private final ConversationSet conversations;
    private final Sender sender;
    /**
     * Consulted on every obtainService call, so references obtained at different times may use
     * different serialisers.
     */
    private final Supplier<ClientType> clientType;
    private final IntSupplier protocolVersion;
    /**
     * Used only to name the party in toString output.
     */
    private final Object party;

    /**
     * Constructor.
     *
     * @param serialisers the serialisers
     * @param conversations the conversations in which requests are sent
     * @param sender sends the requests to the party
     * @param clientType gives the client type of the party when a service is obtained
     * @param protocolVersion gives the protocol version of the party when a service is obtained
     * @param party the party, named by its {@code toString}
     */
    public ConversationServiceLocator(
        SerialisationContext serialisers,
        ConversationSet conversations,
        Sender sender,
        Supplier<ClientType> clientType,
        IntSupplier protocolVersion,
        Object party) {
        this.serialisers = serialisers;
        this.conversations = conversations;
        this.sender = sender;
        this.clientType = clientType;
        this.protocolVersion = protocolVersion;
        this.party = party;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
        // Both values are read once here and fixed into the reference through its serialisers; a
        // later change of client type or protocol version does not affect references already
        // obtained.
        final ClientType type = clientType.get();
        final int version = protocolVersion.getAsInt();
        final Serialiser<C> requestSerialiser = definition.requestSerialiserFor(serialisers, type, version);
        final Serialiser<R> responseSerialiser = definition.responseSerialiserFor(serialisers, type, version);
        // A party that lacks either serialiser gets the shared UNSUPPORTED_SERVICE, whose sends
        // always fail; the cast is unchecked because that constant is typed with wildcards.
        if (requestSerialiser == null || responseSerialiser == null) {
            return (ServiceReference<C, R>) UNSUPPORTED_SERVICE;
        }
        return new Reference<>(definition.getID(), requestSerialiser, responseSerialiser);
    }

    @Override
    public String toString() {
        return "ServiceLocator for " + party;
    }

    /**
     * A reference to one service of the party.
     */
    private final class Reference<C, R> implements ServiceReference<C, R> {
        private final int serviceId;
        private final Serialiser<C> requestSerialiser;
        private final Serialiser<R> responseSerialiser;

        Reference(int serviceId, Serialiser<C> requestSerialiser, Serialiser<R> responseSerialiser) {
            this.serviceId = serviceId;
            this.requestSerialiser = requestSerialiser;
            this.responseSerialiser = responseSerialiser;
        }

        @Override
        public CompletableFuture<R> sendCommand(C command) {
            final CompletableFuture<R> result = new CompletableFuture<>();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Serialising before the conversation is opened means a command that cannot be
                // written fails the future without any conversation or message being created.
                requestSerialiser.write(out, command);
            }
            catch (IOException e) {
                result.completeExceptionally(e);
                return result;
            }
            // The opener receives the new conversation ID and sends the request tagged with it, so
            // that the party's reply can be matched back to this handler.
            final ConversationId cid = conversations.newConversation(
                c -> sender.send(ServiceMessage.create(
                    ServiceMessage.Type.REQUEST, serviceId, c, IBytes.toIBytes(out.toByteArray()), MessagePriority.DEFAULT)),
                new ResponseHandler() {
                    @Override
                    public boolean onResponse(ConversationId c, Object response) {
                        complete(result, (ServiceMessage) response);
                        return true;
                    }

                    @Override
                    public void onDiscard(ConversationId c, Throwable reason) {
                        // A discard that gives no reason is reported as the session having closed.
                        result.completeExceptionally(reason == null ? new SessionClosedException() : reason);
                    }
                });
            // Only cancellation triggers the discard, with the CancellationException passed as the
            // reason; a response or a failure does not discard the conversation here.
            result.whenComplete((r, e) -> {
                if (e instanceof CancellationException) {
                    conversations.discard(cid, e);
                }
            });
            return result;
        }

        private void complete(CompletableFuture<R> result, ServiceMessage response) {
            try {
                // An ERROR reply is turned into an exception by ServiceAdapter.readError instead
                // of being decoded with the response serialiser.
                if (response.getType() == ServiceMessage.Type.ERROR) {
                    result.completeExceptionally(ServiceAdapter.readError(response));
                }
                else {
                    result.complete(responseSerialiser.read(response.getBody().asInputStream()));
                }
            }
            catch (IOException e) {
                // A reply that cannot be read fails the future rather than letting the IOException
                // reach the conversation's caller.
                result.completeExceptionally(e);
            }
        }

        @Override
        public CompletableFuture<R> sendCommand(C command, UnaryOperator<Throwable> failureTranslator) {
            final CompletableFuture<R> result = new CompletableFuture<>();
            final CompletableFuture<R> inner = sendCommand(command);
            inner.whenComplete((r, e) -> {
                if (e == null) {
                    result.complete(r);
                }
                else {
                    // A CompletionException that has a cause is unwrapped first, so the translator
                    // sees the underlying failure; the translator's result becomes the failure of
                    // the outer future.
                    result.completeExceptionally(failureTranslator.apply(
                        e instanceof CompletionException && e.getCause() != null ? e.getCause() : e));
                }
            });
            result.whenComplete((r, e) -> {
                if (e instanceof CancellationException) {
                    // Cancelling the outer future cancels the inner one, whose own handler then
                    // discards the conversation.
                    inner.cancel(false);
                }
            });
            return result;
        }

        @Override
        public String toString() {
            return "Service " + serviceId + " of " + party;
        }
    }
}
