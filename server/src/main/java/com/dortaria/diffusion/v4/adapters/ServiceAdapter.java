/*
 * Dispatches the service messages a session sends. A request is decoded with the serialiser its
 * service definition chooses for the session's client type and protocol version, handed to the
 * service through the InboundServiceContext, and answered with a RESPONSE or ERROR message on the
 * same conversation. Responses and errors that a session sends are passed to the conversation that
 * waits for them. A request with no conversation ID is one-way and gets no answer, not even an
 * error. An error body is an int32 reason code followed by a string description, which sendError
 * writes and readError reads back in that order.
 */
package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.AfterActionCompletableFuture;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.message.MessagePriority;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.SerialisedResponse;
import com.dortaria.diffusion.message.ServiceMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * Runs the requests that sessions send to the services of a {@link ServiceRegistry}, and
 * answers them; passes the responses and errors that sessions send to the conversations that
 * wait for them.
 * <p>
 * An error's body holds the reason code and the description, which
 * {@link #readError(ServiceMessage)} reads back.
 *
 * @param <S> the session type
 */
@ThreadSafe
public final class ServiceAdapter<S> implements ServiceMessageHandler<S> {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceAdapter.class);

    private final ServiceRegistry<S> services;
    private final ServiceDefinitionRegistry definitions;
    private final SerialisationContext serialisers;
    private final InboundServiceContext<S> context;

    /**
     * Constructor.
     *
     * @param services the services
     * @param definitions the service definitions
     * @param serialisers the serialisers
     * @param context the sessions' context
     */
    public ServiceAdapter(
        ServiceRegistry<S> services,
        ServiceDefinitionRegistry definitions,
        SerialisationContext serialisers,
        InboundServiceContext<S> context) {

        this.services = services;
        this.definitions = definitions;
        this.serialisers = serialisers;
        this.context = context;
    }

    @Override
    public void handleServiceMessage(S session, Sender sender, ServiceMessage message)
        throws ParseMessageException {

        // REQUEST runs a service; RESPONSE and ERROR both answer a conversation opened from this
        // side, so they share one path; any other type fails as a parse error.
        switch (message.getType()) {
        case REQUEST:
            onRequest(session, sender, message);
            break;
        case RESPONSE:
        case ERROR:
            // Both answer types are passed on unread, keyed by the message's conversation ID.
            context.getConversations(session).respondIfPresent(message.getConversationId(), message);
            break;
        default:
            throw new ParseMessageException("Unknown service message type " + message.getType(), null);
        }
    }

    private <C, R> void onRequest(S session, Sender sender, ServiceMessage message)
        throws ParseMessageException {

        final int serviceId = message.getServiceId();
        final ConversationId cid = message.getConversationId();
        // An unknown ID gives no definition, which leaves the request serialiser null, so the
        // request is refused just as when the registry holds no service.
        final ServiceDefinition<C, R> definition = definitions.getService(serviceId);
        @SuppressWarnings("unchecked")
        final Service<C, R, ? super S> service = (Service<C, R, ? super S>) services.get(serviceId);
        // The client type and protocol version are taken once here and reused in the completion
        // callback, so the response is encoded for the same client and version as the request.
        final ClientType clientType = context.getClientType(session);
        final int protocolVersion = context.getProtocolVersion(session).asByte();
        final ReadSerialiser<C> requestSerialiser = definition == null ?
            null : definition.requestSerialiserFor(serialisers, clientType, protocolVersion);

        if (service == null || requestSerialiser == null) {
            LOG.warn("Session {} requested unsupported service {}", session, serviceId);
            // Without a conversation ID the sender waits for no reply, so a refusal is only
            // logged.
            if (cid != null) {
                sendError(sender, serviceId, cid, ErrorReason.COMMUNICATION_FAILURE,
                    "Service " + serviceId + " is not supported");
            }
            return;
        }

        final CompletionStage<?> result;
        try {
            result = context.onRequest(
                serviceId, service, session, message.getBody().asInputStream(), requestSerialiser);
        }
        catch (IOException e) {
            // An unreadable request is a protocol fault: it propagates to the caller instead of
            // being answered with an error.
            throw new ParseMessageException("Failed to read request for service " + serviceId, e);
        }
        catch (RuntimeException e) {
            // A runtime failure thrown before any stage is returned is answered like a failed
            // stage, with its reason mapped from the exception.
            LOG.debug("Service {} failed for {}", serviceId, session, e);
            if (cid != null) {
                sendError(sender, serviceId, cid, ErrorReasonException.serviceExceptionToErrorReason(e), e.getMessage());
            }
            return;
        }

        // For a one-way request the stage is watched only so that a failure is logged.
        if (cid == null) {
            result.whenComplete((r, e) -> {
                if (e != null) {
                    LOG.debug("One way service {} failed for {}", serviceId, session, e);
                }
            });
            return;
        }

        result.whenComplete((response, failure) -> {
            if (failure == null) {
                // This may be null; responseBody then throws unless the response is already a
                // SerialisedResponse.
                final WriteSerialiser<R> responseSerialiser =
                    definition.responseSerialiserFor(serialisers, clientType, protocolVersion);
                try {
                    sender.send(ServiceMessage.create(
                        ServiceMessage.Type.RESPONSE,
                        serviceId,
                        cid,
                        responseBody(response, responseSerialiser),
                        MessagePriority.DEFAULT));
                    // Counted only once send has returned without throwing.
                    context.onResponse(serviceId);
                }
                catch (IOException | RuntimeException e) {
                    // If encoding or sending fails, an error is tried on the same conversation,
                    // and the return skips the after-action.
                    LOG.warn("Failed to send response of service {} to {}", serviceId, session, e);
                    sendError(sender, serviceId, cid, ErrorReason.COMMUNICATION_FAILURE, e.getMessage());
                    return;
                }
                // The after-action runs only after a successful send, so it always follows the
                // response.
                if (result instanceof AfterActionCompletableFuture) {
                    ((AfterActionCompletableFuture<?>) result).runAfterAction();
                }
            }
            else {
                // Failures from dependent stages arrive wrapped in a CompletionException;
                // unwrapping reports the service's own exception, so a stage failed with
                // IllegalStateException("x") yields an error whose description is "x".
                final Throwable cause = failure instanceof CompletionException && failure.getCause() != null ?
                    failure.getCause() : failure;
                LOG.debug("Service {} failed for {}", serviceId, session, cause);
                sendError(sender, serviceId, cid, ErrorReasonException.serviceExceptionToErrorReason(cause),
                    cause.getMessage());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <R> IBytes responseBody(Object response, WriteSerialiser<R> responseSerialiser)
        throws IOException {

        // A SerialisedResponse already holds its encoded bytes, so they are copied as they are and
        // no serialiser is needed.
        if (response instanceof SerialisedResponse) {
            try (InputStream in = ((SerialisedResponse) response).asInputStream()) {
                return IBytes.toIBytes(in.readAllBytes());
            }
        }
        if (responseSerialiser == null) {
            throw new IOException("No response serialiser");
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The cast is unchecked; a RuntimeException or IOException from writing is caught by the
        // caller and answered with COMMUNICATION_FAILURE.
        responseSerialiser.write(out, (R) response);
        return IBytes.toIBytes(out.toByteArray());
    }

    private void sendError(
        Sender sender,
        int serviceId,
        ConversationId cid,
        ErrorReason reason,
        String description) {

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            EncodedDataCodec.writeInt32(out, reason.getReasonCode());
            // A null description, such as from an exception without a message, falls back to the
            // reason's own description.
            EncodedDataCodec.writeString(out, description == null ? reason.getDescription() : description);
            sender.send(ServiceMessage.create(
                ServiceMessage.Type.ERROR, serviceId, cid, IBytes.toIBytes(out.toByteArray()), MessagePriority.DEFAULT));
            // Counted only when the error was sent without throwing.
            context.onError(serviceId);
        }
        catch (IOException | RuntimeException e) {
            // A failed error send is only logged, so the requesting conversation gets no answer
            // from this side.
            LOG.warn("Failed to send error of service {}", serviceId, e);
        }
    }

    /**
     * Reads the failure that an error message reports.
     *
     * @param message an error message
     * @return the failure
     * @throws IOException if the body cannot be read
     */
    public static ErrorReasonException readError(ServiceMessage message) throws IOException {
        try (InputStream in = message.getBody().asInputStream()) {
            // Read in the order sendError writes them: reason code first, then description.
            final int code = EncodedDataCodec.readInt32(in);
            final String description = EncodedDataCodec.readString(in);
            // The description serves both as the reason's description and as the exception's
            // message.
            return new ErrorReasonException(new ErrorReason(code, description), description);
        }
    }

    @Override
    public String toString() {
        return "ServiceAdapter[" + context + ']';
    }
}
