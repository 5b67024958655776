package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.conversation.ConversationId;

/**
 * Abstraction of sending session properties events to a remote client.
 *
 */
public interface SessionEventSender {

    /***
     * Send session properties event batches to the client.
     *
     * @param batch the batch to send.
     */
    void sendEvents(SessionPropertiesEventBatch batch);

     /**
     * Factory for creating senders.
     */
    interface Factory {

        /**
         * Create a sender for the specified client.
         *
         * @param clientContext the client context to use for all messages.
         * @param client the client to send the messages to.
         * @param serviceLocator the service locator used to provide compatible services
         * @return the sender to use for all properties sent to this client.
         */
        SessionEventSender create(
                ConversationId clientContext,
                InternalClient client,
                OneWayServiceLocator serviceLocator);
    }

    /**
     * Sender factory using the session properties events that passes through the event batches directly to the client.
     */
    Factory DIRECT_SENDER_FACTORY = (clientContext, client, serviceLocator) -> {

        // The service reference is resolved once, when the sender is created, from the client's
        // type and protocol version. Every batch sent later reuses that reference.
        OneWayServiceLocator.OneWayServiceReferenceFactory<SessionPropertiesEventBatch> serviceReferenceFactory =
                serviceLocator.obtainOneWayService(CommonServices.SESSION_PROPERTIES_EVENT_2);
        OneWayServiceLocator.OneWayServiceReference<SessionPropertiesEventBatch> serviceReference =
                serviceReferenceFactory.referenceFor(client.getConnectionType().getClientType(),
                        client.getProtocolVersion());

        // The batch's context is overwritten with this listener's conversation ID before sending.
        // A batch instance should therefore not be shared between senders that expect different
        // contexts.
        return batch -> {
            // set the context on the batch to ensure that it is associated with the correct listener ID in the
            // client
            batch.setContext(clientContext);
            // send down the connection to the client
            serviceReference.sendOneWay(client::send, batch);
        };
    };

    /**
     * Sender factory that sends the events individually for backwards protocol compatibility.
     */
    Factory PROTOCOL_7_SENDER_FACTORY = (clientContext, client, serviceLocator) -> {
        // Older clients use the per-event service instead of the batch service, so a batch of N
        // events becomes up to N separate one-way messages.
        OneWayServiceLocator.OneWayServiceReferenceFactory<SessionPropertiesEvent> serviceReferenceFactory =
                serviceLocator.obtainOneWayService(CommonServices.SESSION_PROPERTIES_EVENT);
        OneWayServiceLocator.OneWayServiceReference<SessionPropertiesEvent> serviceReference =
                serviceReferenceFactory.referenceFor(client.getConnectionType().getClientType(),
                        client.getProtocolVersion());

        return batch -> {
            // An empty batch sends nothing. A batch holding only disconnect events also sends
            // nothing.
            for (SessionPropertiesEvent event : batch.getEvents()) {
                // ignore disconnect events, they are not sent to these clients
                if (event.getUpdateType() == ClientControl.SessionPropertiesStream.EventType.DISCONNECTED) {
                    continue;
                }

                SessionPropertiesEvent eventToSend;
                // for backwards compatibility change failed over to closed by controller
                if (event.closeReason() == ClientControl.CloseReason.FAILED_OVER) {
                    // A new close event is built here, keeping the session ID and old properties.
                    // The event in the batch is left unchanged and still carries FAILED_OVER.
                    eventToSend = SessionPropertiesEvent
                            .createCloseEvent(event.sessionId(), ClientControl.CloseReason.CLOSED_BY_CONTROLLER,
                                    event.getOldProperties());
                }
                else {
                    // The batch's own event instance is sent, and the setContext call below
                    // changes that instance too.
                    eventToSend = event;
                }

                // set the client's context onto the commands
                eventToSend.setContext(clientContext);

                // send each event individually
                serviceReference.sendOneWay(client::send, eventToSend);
            }
        };
    };
}
