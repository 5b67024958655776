package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.ServiceDefinition;

/**
 * The services a session offers to the server it is connected to, to which more can be added.
 */
public interface MutableServiceRegistry {

    /**
     * Adds a service, replacing any with the same definition.
     *
     * @param definition the definition
     * @param service the service
     * @param <C> the request type
     * @param <R> the response type
     */
    <C, R> void add(ServiceDefinition<C, R> definition, Service<C, R, ? super InternalSession> service);
}
