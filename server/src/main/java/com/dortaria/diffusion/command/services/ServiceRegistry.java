package com.dortaria.diffusion.command.services;

import com.dortaria.diffusion.command.receiver.Service;

/**
 * The services that handle requests from sessions of one type, by service ID.
 *
 * @param <S> the session type
 */
public interface ServiceRegistry<S> {

    /**
     * Returns the service of an ID.
     *
     * @param serviceId the service ID
     * @return the service, or null if there is none
     */
    Service<?, ?, ? super S> get(int serviceId);
}
