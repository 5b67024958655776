/*
 * Builds one-way senders for a service. Given a peer's client type and protocol version, it
 * returns a reference that serialises a value into a REQUEST service message with no conversation
 * ID and sends it to a destination. A message cache, supplied afresh for each reference, decides
 * through getOrCreate whether a message built earlier for a value is reused or rebuilt.
 */
package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.ServiceMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.jcip.annotations.Immutable;

/**
 * A {@link OneWayServiceLocator} that sends each request as a service message without a
 * conversation. A peer whose client type and protocol version have no serialiser for the
 * service is not sent its requests.
 */
@Immutable
public final class OneWayServiceLocatorImpl implements OneWayServiceLocator {

    private static final Logger LOG = LoggerFactory.getLogger(OneWayServiceLocatorImpl.class);

    private final SerialisationContext serialisers;

    /**
     * Constructor.
     *
     * @param serialisers the serialisers
     */
    public OneWayServiceLocatorImpl(SerialisationContext serialisers) {
        this.serialisers = serialisers;
    }

    @Override
    public <C> OneWayServiceReferenceFactory<C> obtainOneWayService(OneWayServiceDefinition<C> service) {
        // The default cache never stores anything: it calls the creator on every send, so each
        // send serialises the value again.
        return obtainOneWayService(service, () -> (request, creator) -> creator.get());
    }

    @Override
    public <C> OneWayServiceReferenceFactory<C> obtainOneWayService(
        OneWayServiceDefinition<C> service,
        Supplier<MessageCache<C>> messageCacheSupplier) {

        return (clientType, protocolVersion) -> {
            // The serialiser is chosen once per reference, from the client type and protocol
            // version given to the factory.
            final Serialiser<C> serialiser =
                service.requestSerialiserFor(serialisers, clientType, protocolVersion.asByte());
            if (serialiser == null) {
                // When the peer has no serialiser, sends are dropped with only a debug log, and no
                // cache is obtained.
                return (destination, value, priority) ->
                    LOG.debug("{} not sent to {}, which does not support it", service, destination);
            }
            final MessageCache<C> cache = messageCacheSupplier.get();
            return (destination, value, priority) ->
                destination.send(cache.getOrCreate(value, () -> {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        serialiser.write(out, value);
                    }
                    catch (IOException e) {
                        // The creator cannot throw a checked exception, so a write failure
                        // surfaces as an UncheckedIOException instead.
                        throw new UncheckedIOException(e);
                    }
                    return ServiceMessage.create(
                        ServiceMessage.Type.REQUEST, service.getID(), null, IBytes.toIBytes(out.toByteArray()), priority);
                }));
        };
    }
}
