package com.dortaria.diffusion.command.services;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.util.Optional;

/**
 * Defines a service: its identity and the wire encodings of its requests and responses.
 *
 * @param <C> the request type
 * @param <R> the response type
 */
public interface ServiceDefinition<C, R> {

    /**
     * @return the service ID, unique among services
     */
    int getID();

    /**
     * @return the service name
     */
    String getName();

    /**
     * @return the version from which the service is deprecated, if it is
     */
    Optional<String> getDeprecated();

    /**
     * Returns the serialiser of the requests for a peer.
     *
     * @param serialisers the serialisers
     * @param clientType the peer's client type
     * @param protocolVersion the peer's protocol version
     * @return the serialiser, or null if the peer does not support the service
     */
    Serialiser<C> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int protocolVersion);

    /**
     * Returns the serialiser of the responses for a peer.
     *
     * @param serialisers the serialisers
     * @param clientType the peer's client type
     * @param protocolVersion the peer's protocol version
     * @return the serialiser, or null if the peer does not support the service
     */
    Serialiser<R> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int protocolVersion);
}
