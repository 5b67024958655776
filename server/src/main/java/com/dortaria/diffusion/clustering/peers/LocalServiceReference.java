/*
 * Calls a locally hosted Service directly instead of sending a command to a peer, and returns the
 * service's completion stage as a CompletableFuture. Both sendCommand variants pass a null session
 * description to the service.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.ServiceReference;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * An intra-cluster implementation of {@link ServiceReference} for a service
 * hosted by the local node.
 *
 */
@Immutable
final class LocalServiceReference<C, R> implements ServiceReference<C, R> {
    private final Service<C, R, Object> service;

    /**
     * Constructor.
     *
     * @param service The service to call on
     *                {@link #sendCommand(Object)}.
     */
    LocalServiceReference(Service<C, R, Object> service) {
        this.service = service;
    }

    @Override
    public CompletableFuture<R> sendCommand(C request) {
        return service.onRequest(null, request).toCompletableFuture();
    }

    @Override
    public CompletableFuture<R> sendCommand(C request,
            UnaryOperator<Throwable> fallbackExceptionSupplier) {
        // The supplier runs only on failure and maps the throwable the stage failed with to a
        // replacement. Throwing it wrapped in CompletionException makes the returned future fail
        // with that replacement as its cause, rather than completing normally with a value.
        return service.onRequest(null, request).exceptionally(e -> {
            throw new CompletionException(
                    fallbackExceptionSupplier.apply(e)
            );
        }).toCompletableFuture();
    }
}
