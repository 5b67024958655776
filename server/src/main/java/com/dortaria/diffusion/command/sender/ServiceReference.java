package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.timeout.Cancellable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.UnaryOperator;

/**
 * A reference to a service, through which commands are sent to it.
 *
 * @param <C> the command type
 * @param <R> the response type
 */
public interface ServiceReference<C, R> {

    /**
     * Sends a command.
     *
     * @param command the command
     * @return a future that completes with the response, or exceptionally if the command failed
     */
    CompletableFuture<R> sendCommand(C command);

    /**
     * Sends a command, translating a failure.
     *
     * @param command the command
     * @param failureTranslator maps the failure to the exception that fails the returned future
     * @return a future that completes with the response, or exceptionally with the translated
     *         failure
     */
    CompletableFuture<R> sendCommand(C command, UnaryOperator<Throwable> failureTranslator);

    /**
     * Sends a command, reporting its outcome to a callback.
     *
     * @param command the command
     * @param callback receives the response or the failure
     * @return cancels the command; the callback is then told of the cancellation
     */
    default Cancellable sendCommand(C command, ReferenceCallback<R> callback) {
        final CompletableFuture<R> result = sendCommand(command);
        result.whenComplete((response, failure) -> {
            if (failure == null) {
                callback.onResponse(response);
            }
            else {
                callback.onFailure(
                    failure instanceof CompletionException && failure.getCause() != null ?
                        failure.getCause() : failure);
            }
        });
        return () -> result.cancel(false);
    }
}
