package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * A service or shared configuration of a gateway client.
 */
@Immutable
public final class ServiceDetailImpl implements Gateway.ServiceDetail {

    private final Gateway.ServiceId id;
    private final String description;
    private final String configuration;

    /**
     * Constructor.
     *
     * @param id the id
     * @param description the description
     * @param configuration the configuration, as JSON text
     */
    public ServiceDetailImpl(Gateway.ServiceId id, String description, String configuration) {
        this.id = id;
        this.description = description;
        this.configuration = configuration;
    }

    @Override
    public Gateway.ServiceId getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getConfiguration() {
        return configuration;
    }

    @Override
    public String toString() {
        return "ServiceDetail[" + "id=" + id + ", " + "description=" + description + ']';
    }
}
