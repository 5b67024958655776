package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.message.MessagePriority;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.function.Supplier;

/**
 * Locates services that do not send responses.
 */
public interface OneWayServiceLocator {

    /**
     * obtain a one way service definition factory for the given service.
     *
     * @param service the service for which to obtain the factory.
     * @param <C> the command type for the service
     * @return a one way service definition factory
     */
    <C> OneWayServiceReferenceFactory<C> obtainOneWayService(
                OneWayServiceDefinition<C> service);

    /**
     * Obtain a one way service definition factory for the given service, using message caches from the supplier.
     *
     * @param service the command service
     * @param messageCacheSupplier the supplier to provide a new MessageCache
     * @param <C> the command type for the service
     * @return a one way service definition factory
     */
    <C> OneWayServiceReferenceFactory<C> obtainOneWayService(
                OneWayServiceDefinition<C> service,
                Supplier<MessageCache<C>> messageCacheSupplier);

    /**
     * Cache for containing pre-serialised service messages.
     */
    @FunctionalInterface
    interface MessageCache<C> {
        /**
         * Gets a pre-serialised service message, or creates and caches one if it does not yet exist.
         *
         * @param request the service request
         * @param messageCreator creates a new message if one does not yet exist in the cache.
         * @return the pre-serialised message
         */
        ServiceMessage getOrCreate(C request, Supplier<ServiceMessage> messageCreator);
    }
    /**
     * Provides one way services references specific for a particular combination of client type and protocol version.
     *
     * @param <C> the command type for the service
     *
     */
    interface OneWayServiceReferenceFactory<C> {

        /**
         * Return a reference to the one way service that is sufficient to serialise commands specified for invocation
         * on sessions matching the supplied client type and protocol version.
         *
         * @param clientType the client type
         * @param protocolVersion the protocol version
         * @return a one way service reference
         */
        OneWayServiceReference<C> referenceFor(ClientType clientType, ProtocolVersion protocolVersion);
    }

    /**
     * Reference to a one way service.
     *
     * @param <C> command type.
     *
     */
    @FunctionalInterface
    interface OneWayServiceReference<C> {

        /**
         * Send a one way service message to the specified destination.
         *
         * @param destination the sender
         * @param commandValue the command for the service.
         * @param messagePriority thread pool dispatch priority.
         */
        void sendOneWay(Sender destination, C commandValue, MessagePriority messagePriority);

        /**
         * Send a one way service message to the specified destination.
         *
         * @param destination the sender.
         * @param commandValue the command for the service
         */
        default void sendOneWay(Sender destination,
                C commandValue) {

            // Sends at MessagePriority.DEFAULT. Both default overloads funnel into the
            // three-argument method, so an implementation, including a lambda, only has to supply
            // that one method to get all three forms.
            sendOneWay(destination, commandValue, MessagePriority.DEFAULT);
        }

        /**
         * Send a one way service message to the specified destination.
         *
         * @param destination the sender.
         * @param commandValue the command for the service.
         * @param priority topic priority.
         */
        default void sendOneWay(Sender destination,
                C commandValue,
                InternalTopicSpecification.TopicPriority priority) {

            // The topic priority is converted to a MessagePriority, so a topic's priority sets the
            // thread pool dispatch priority of its messages. Any change to that mapping affects
            // every caller that sends with a topic priority.
            sendOneWay(destination, commandValue, MessagePriority.toMessagePriority(priority));
        }
    }
}
