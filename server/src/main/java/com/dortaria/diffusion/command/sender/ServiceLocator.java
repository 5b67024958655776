package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

/**
 * Locates the services of a remote or local party.
 */
public interface ServiceLocator {

    /**
     * The reference for a service the party does not support. Every command sent through it
     * fails.
     */
    ServiceReference<?, ?> UNSUPPORTED_SERVICE = new ServiceReference<Object, Object>() {
        @Override
        public CompletableFuture<Object> sendCommand(Object command) {
            return CompletableFuture.failedFuture(unsupported());
        }

        @Override
        public CompletableFuture<Object> sendCommand(
            Object command,
            UnaryOperator<Throwable> failureTranslator) {
            return CompletableFuture.failedFuture(failureTranslator.apply(unsupported()));
        }

        private ErrorReasonException unsupported() {
            return new ErrorReasonException(ErrorReason.COMMUNICATION_FAILURE, "Service not supported");
        }

        @Override
        public String toString() {
            return "UNSUPPORTED_SERVICE";
        }
    };

    /**
     * Obtains a reference to a service.
     *
     * @param definition the service definition
     * @param <C> the command type
     * @param <R> the response type
     * @return the reference; {@link #UNSUPPORTED_SERVICE} if the party does not support it
     */
    <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition);
}
