package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;

import java.io.IOException;

/**
 * Implementation of the forwarding service that locates the service registration for the service that was originally
 * requested and invokes upon it.
 */
public final class ForwardingCommandService implements CommandService<ForwardedCommandRequest, IBytes, Object> {

    private static final I18nLogger LOG = I18nLogger.getLogger(ForwardingCommandService.class);

    /**
    * The command service registry.
    */
    private final ServiceRegistry<SessionDescription> services;

    /**
     * The service definitions.
     */
    private final ServiceDefinitionRegistry serviceDefinitions;

    /**
     * The context for serialisation of command requests and responses.
     */
    private final SerialisationContext serialisationContext;

    /**
     * Constructor.
     *
     * @param services the services
     * @param serviceDefinitions the service definitions
     * @param serialisationContext the context for serialisation of command requests and responses
     */
    public ForwardingCommandService(
        final ServiceRegistry<SessionDescription> services,
        final ServiceDefinitionRegistry serviceDefinitions,
        final SerialisationContext serialisationContext) {

        this.services = services;
        this.serviceDefinitions = serviceDefinitions;
        this.serialisationContext = serialisationContext;
    }

    @Override
    public void onRequest(
        final Object object,
        final ForwardedCommandRequest command,
        final ServiceCallback<IBytes> callback) {

        final int id = command.getServiceId();
        // Unknown service IDs fail the callback with COMMUNICATION_FAILURE rather than throwing.
        final CommandService<?, ?, ? super SessionDescription> service = this.services.get(id);

        if (service == null) {
            failOnUnknownService(id, callback);
        }
        else {
            invokeService(id, service, command, callback);
        }
    }

    /**
     * A helper method that makes the actual call to the service.
     *
     * @param id the service ID
     * @param service the service described by {@code id}
     * @param command the dynamic command being forwarded
     * @param callback the callback to deliver results to
     * @param <C> request type
     * @param <R> response type
     */
    private <C, R> void invokeService(
        final int id,
        final CommandService<C, R, ? super SessionDescription> service,
        final ForwardedCommandRequest command,
        final ServiceCallback<IBytes> callback) {

        // The original sender's session description is passed to the service as its session and
        // used as the principal during the call.
        final SessionDescription proxy = command.getSessionDescription();
        final ServiceDefinition<C, R> serviceDefinition = this.serviceDefinitions.getService(id);
        // Serialisers are chosen by the original client's type and protocol version, so the
        // forwarded bytes are read in the format that client wrote them.
        final ClientType clientType = proxy.getConnectionType().getClientType();
        final byte protocolVersion = proxy.getProtocolVersion().asByte();

        final ReadSerialiser<C> requestSerialiser =
            serviceDefinition.requestSerialiserFor(this.serialisationContext, clientType, protocolVersion);
        // A service with no request serialiser for this client type and version is treated as
        // unsupported.
        if (requestSerialiser == null) {
            failOnUnknownService(id, callback);
            return;
        }

        final WriteSerialiser<R> responseSerialiser =
            serviceDefinition.responseSerialiserFor(this.serialisationContext, clientType, protocolVersion);

        // Deserialise the request
        final C commandObject;
        try {
            commandObject = requestSerialiser.read(command.getRequest().asInputStream());
        }
        catch (IOException e) {
            callback.fail(
                ErrorReason.COMMUNICATION_FAILURE,
                "Failed to deserialise request for service " + id + ": " + e.getMessage());
            return;
        }

        // Responses are serialised to bytes before they reach the cluster callback. Failures pass
        // through unchanged.
        final ServiceCallback<R> wrappedCallback = new SerialisingCallback<>(responseSerialiser, callback);

        // Closed by hand in the finally block below, which restores the previous authentication
        // after the call.
        @SuppressWarnings("resource")
        final CurrentPrincipal.RestoreAuthentication restoreAuthentication =
            CurrentPrincipal.withAuthenticatedPrincipal(proxy);
        Throwable uncaughtException = null;
        try {
            service.onRequest(proxy, commandObject, wrappedCallback);
        }
        catch (Throwable e) {
            uncaughtException = e;
            // Kept so a failure to close in the finally block is added as suppressed rather than
            // replacing this exception.
            throw e;
        }
        finally {
            // Null means there is nothing to restore.
            if (restoreAuthentication != null) {
                if (uncaughtException != null) {
                    try {
                        restoreAuthentication.close();
                    }
                    catch (Throwable t1) {
                        uncaughtException.addSuppressed(t1);
                    }
                }
                else {
                    // On the normal path, an exception from close propagates to the caller.
                    restoreAuthentication.close();
                }
            }
        }
    }

    private static void failOnUnknownService(
        final int id,
        final ServiceCallback<IBytes> callback) {

        // The message key is formatted with the service ID and "server".
        final I18nLogger.Translation t = I18nUtils.formatMessage("COMMAND_ERROR_SERVICE_UNSUPPORTED", id, "server");
        LOG.warn(t);
        callback.fail(ErrorReason.COMMUNICATION_FAILURE, t.getText());
    }

    /**
     * A {@link ServiceCallback} that wraps another and serialises responses, passing on failures.
     *
     * @param <R> response type
     */
    private static final class SerialisingCallback<R> implements ServiceCallback<R> {

        /**
         * The serialiser.
         */
        private final WriteSerialiser<R> responseSerialiser;

        /**
         * The callback into the cluster framework.
         */
        private final ServiceCallback<IBytes> callback;

        /**
         * Constructor.
         *
         * @param responseSerialiser the serialiser
         * @param callback the callback on the cluster framework
         */
        SerialisingCallback(final WriteSerialiser<R> responseSerialiser, final ServiceCallback<IBytes> callback) {
            this.responseSerialiser = responseSerialiser;
            this.callback = callback;
        }

        @Override
        public void respond(R response) {
            final IBytesOutputStream baos = IBytesOutputStreamImpl.forThread();

            // A serialisation failure calls fail instead of respond, so the wrapped callback
            // receives exactly one outcome.
            try {
                this.responseSerialiser.write(baos, response);
            }
            catch (IOException e) {
                this.callback.fail(
                    ErrorReason.COMMUNICATION_FAILURE,
                    "Failed to serialise response " + response + ": " + e.getMessage());
                return;
            }

            this.callback.respond(baos.toIBytes());
        }

        @Override
        public void fail(ErrorReason errorReason, String message) {
            this.callback.fail(errorReason, message);
        }
    }
}
