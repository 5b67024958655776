package com.dortaria.diffusion.command.commands.gateway;

import net.jcip.annotations.Immutable;

/**
 * A request to a gateway client that has no content beyond its type.
 */
@Immutable
public final class GatewayInfoRequest extends GatewayRequest {

    /** A request for the configuration of the client. */
    public static final GatewayInfoRequest GET_CONFIGURATION = new GatewayInfoRequest(Type.GET_CONFIGURATION);
    /** A request for the status of the client. */
    public static final GatewayInfoRequest GET_STATUS = new GatewayInfoRequest(Type.GET_STATUS);
    /** A request for the service types of the client. */
    public static final GatewayInfoRequest GET_SERVICE_TYPES = new GatewayInfoRequest(Type.GET_SERVICE_TYPES);
    /** A request for the shared configuration types of the client. */
    public static final GatewayInfoRequest GET_SHARED_CONFIG_TYPES =
        new GatewayInfoRequest(Type.GET_SHARED_CONFIG_TYPES);
    /** A request for the services of the client. */
    public static final GatewayInfoRequest GET_SERVICES = new GatewayInfoRequest(Type.GET_SERVICES);
    /** A request for the shared configurations of the client. */
    public static final GatewayInfoRequest GET_SHARED_CONFIGS = new GatewayInfoRequest(Type.GET_SHARED_CONFIGS);

    private final Type type;

    private GatewayInfoRequest(Type type) {
        this.type = type;
    }

    /**
     * @param type a type of request without content
     * @return the request of that type
     * @throws IllegalArgumentException if requests of the type have content
     */
    public static GatewayInfoRequest of(Type type) {
        switch (type) {
        case GET_CONFIGURATION:
            return GET_CONFIGURATION;
        case GET_STATUS:
            return GET_STATUS;
        case GET_SERVICE_TYPES:
            return GET_SERVICE_TYPES;
        case GET_SHARED_CONFIG_TYPES:
            return GET_SHARED_CONFIG_TYPES;
        case GET_SERVICES:
            return GET_SERVICES;
        case GET_SHARED_CONFIGS:
            return GET_SHARED_CONFIGS;
        default:
            throw new IllegalArgumentException("Requests of type " + type + " have content");
        }
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "GatewayInfoRequest[" + type + ']';
    }
}
