package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * The id of a service or shared configuration of a gateway client.
 */
@Immutable
public final class ServiceIdImpl implements Gateway.ServiceId {

    private final String type;
    private final String name;

    /**
     * Constructor.
     *
     * @param type the type
     * @param name the name
     */
    public ServiceIdImpl(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return type + '/' + name;
    }
}
