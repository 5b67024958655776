package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

/**
 * Provides ability to send command to the centralised path owner.
 */
public interface DispatchToPathOwner {
    /**
     * Send a request to the owner of a path.
     *
     * @param service the service definition
     * @param request the service request
     * @param path    the service path
     *
     * @param <C>     the type of {@link ServiceDefinition#getRequestClass()}
     * @param <R>     the type of {@link ServiceDefinition#getResponseClass()}
     *
     * @return the asynchronous value of the response
     */
    <C, R> CompletableFuture<R> sendToPathOwner(ServiceDefinition<C, R> service, C request, String path);
}
