/*
 * Runs commands that another server forwarded on behalf of one of its sessions. onRequest finds
 * the local service by its numeric id. invokeService deserialises the request bytes with the
 * serialiser for the forwarded session's client type and protocol version, runs the service as
 * that session's principal, and serialises the response back into bytes. An unknown id, a missing
 * request serialiser or unreadable request bytes all give a stage failed with a
 * COMMUNICATION_FAILURE ErrorReasonException.
 */
package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

/**
 * A {@link Service} that can receive forwarded service requests.
 *
 */
public final class ForwardingCommandService
    implements Service<ForwardedCommandRequest, ForwardedCommandResponse, Object> {

    private static final I18nLogger LOG =
        I18nLogger.getLogger(ForwardingCommandService.class);

    /**
     * Local services keyed by the same numeric id used in forwarded requests.
     */
    private final ServiceRegistry<SessionDescription> services;
    private final ServiceDefinitionRegistry serviceDefinitions;
    private final SerialisationContext serialisationContext;

    /**
     * Constructor.
     *
     * @param services             {@link ServiceRegistry}
     * @param serviceDefinitions   {@link ServiceDefinitionRegistry}
     * @param serialisationContext {@link SerialisationContext}
     */
    public ForwardingCommandService(
        ServiceRegistry<SessionDescription> services,
        ServiceDefinitionRegistry serviceDefinitions,
        SerialisationContext serialisationContext) {

        this.services = services;
        this.serviceDefinitions = serviceDefinitions;
        this.serialisationContext = serialisationContext;
    }

    @Override
    public CompletionStage<ForwardedCommandResponse> onRequest(
        Object unused,
        ForwardedCommandRequest command) {

        final int serviceId = command.getServiceId();
        final Service<?,?,? super SessionDescription> service = services.get(serviceId);
        if (service == null) {
            return failUnknownService(serviceId);
        }
        return invokeService(serviceId, service, command);
    }

    private <C,R> CompletionStage<ForwardedCommandResponse> invokeService(
        int serviceId,
        Service<C,R,? super SessionDescription> service,
        ForwardedCommandRequest command) {

        // The forwarded description supplies the client type and protocol for serialisation, the
        // principal to run as, and the session argument passed to the service.
        final SessionDescription proxy = command.getSessionDescription();
        final ServiceDefinition<C, R> serviceDefinition = serviceDefinitions.getService(serviceId);

        final ClientType clientType = proxy.getConnectionType().getClientType();
        final byte protocolByte = proxy.getProtocolVersion().asByte();

        // A null request serialiser means the service does not support this client type and
        // protocol, which is reported like an unknown service id.
        final ReadSerialiser<C> requestSerialiser =
            serviceDefinition.requestSerialiserFor(serialisationContext, clientType, protocolByte);
        if (requestSerialiser == null) {
            return failUnknownService(serviceId);
        }

        final WriteSerialiser<R> responseSerialiser =
            serviceDefinition.responseSerialiserFor(serialisationContext, clientType, protocolByte);

        C commandObject;
        try {
            // Deserialisation failures are returned as a failed stage that carries the service id
            // and the cause message, without logging.
            commandObject = requestSerialiser.read(command.getRequest().asInputStream());
        }
        catch (IOException e) {
            return failure("Failed to deserialise request for service " + serviceId + ": " + e.getMessage());
        }

        // The previous authentication is restored when this block exits, which happens once
        // onRequest has returned its stage, not when that stage completes.
        try (final CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withAuthenticatedPrincipal(proxy)) {
            return service.onRequest(proxy, commandObject)
                .thenApply(r -> {
                    // The buffer comes from the current thread, so the bytes are taken out before
                    // the stage completes.
                    final IBytesOutputStream baos = IBytesOutputStreamImpl.forThread();
                    try {
                        responseSerialiser.write(baos, r);
                    }
                    catch (IOException e) {
                        // Wrapping the IOException in CompletionException fails the returned stage
                        // instead of throwing to the caller.
                        throw new CompletionException(e);
                    }
                    return new ForwardedCommandResponse(baos.toByteArray());
                });
        }
    }

    private static CompletionStage<ForwardedCommandResponse> failUnknownService(
        int serviceId) {

        // The message names the unsupported service id and marks the server side as the one
        // lacking it; it is logged as a warning before the failure is returned.
        final I18nLogger.Translation translation = I18nUtils.formatMessage(
            "COMMAND_ERROR_SERVICE_UNSUPPORTED",
            serviceId,
            "server");
        LOG.warn(translation);
        return failure(translation.getText());
    }

    private static CompletableFuture<ForwardedCommandResponse> failure(String message) {
        // Every failure from this service uses COMMUNICATION_FAILURE as its reason, whatever the
        // cause.
        return CompletableFuture.failedFuture(new ErrorReasonException(ErrorReason.COMMUNICATION_FAILURE, message));
    }
}
