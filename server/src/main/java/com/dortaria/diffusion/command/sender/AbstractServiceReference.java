package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.timeout.Cancellable;

import java.util.concurrent.CompletableFuture;

/**
 * A base for {@link ServiceReference} implementations that send through
 * {@link #sendCommand(Object, ReferenceCallback)}.
 *
 * @param <C> the command type
 * @param <R> the response type
 */
public abstract class AbstractServiceReference<C, R> implements ServiceReference<C, R> {

    @Override
    public abstract Cancellable sendCommand(C command, ReferenceCallback<R> callback);

    /**
     * Sends through {@link #sendCommand(Object, ReferenceCallback)}; cancelling the returned
     * future cancels the command.
     */
    @Override
    public CompletableFuture<R> sendCommand(C command) {
        final CompletableFuture<R> result = new CompletableFuture<>();
        final Cancellable sent =
            sendCommand(command, new ReferenceCallback<R>() {
                @Override
                public void onResponse(R response) {
                    result.complete(response);
                }

                @Override
                public void onFailure(Throwable failure) {
                    result.completeExceptionally(failure);
                }
            });
        result.whenComplete((r, e) -> {
            if (result.isCancelled()) {
                sent.cancel();
            }
        });
        return result;
    }
}
