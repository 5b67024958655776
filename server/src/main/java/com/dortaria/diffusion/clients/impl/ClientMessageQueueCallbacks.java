/*
 * Turns outbound queue threshold crossings for one client into QueueEvent commands sent to the
 * queue event control bound in the client's context. Lower and upper crossings differ only in the
 * event sent; the threshold values passed in are not used. Each request carries the client's
 * session id and a policy matching its current conflation setting.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.command.commands.control.client.MessageQueuePolicyImpl;
import com.dortaria.diffusion.command.commands.control.client.QueueEvent;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Notify threshold changes to listeners
 */
@Immutable
final class ClientMessageQueueCallbacks implements ServerOutboundMessageQueueFactory.Callbacks {

    /**
     * Logging
     */
    private static final Logger LOG = I18nLogger.getLogger(ClientMessageQueueCallbacks.class);

    /**
     * The client that owns the queue
     */
    private final ClientPackageInterface client;

    /**
     * Constructor.
     *
     * @param client the client that owns the queue
     */
     ClientMessageQueueCallbacks(ClientPackageInterface client) {
        this.client = client;
    }

    @Override
    public void notifyLowerThreshold(int lowerThreshold) {
        notifyQueueEvent(QueueEvent.LOWER_THRESHOLD_CROSSED);
    }

    @Override
    public void notifyUpperThreshold(int upperThreshold) {
        notifyQueueEvent(QueueEvent.UPPER_THRESHOLD_CROSSED);
    }

    @Override
    public String getOwner() {
        // The queue's owner is identified by the client's session id as text.
        return client.getSessionId().toString();
    }

    /**
     * Send the queue event to the registered queue event control, if any
     * @param queueEvent
     */
    public void notifyQueueEvent(QueueEvent queueEvent) {
        // The binding is looked up on every event, so a control registered or removed later takes
        // effect from the next crossing.
        ControlRegistry.Binding<QueueEventRequest, Void> binding = client.getClientContext().getQueueEventControlBinding(client);

        // With no control bound, the event is dropped after a debug log.
        if (binding == null) {
            LOG.debug("No control binding registered - {} {}", client, queueEvent);
            return;
        }
        binding.getServiceReference().sendCommand(new QueueEventRequest(
            queueEvent,
            client.getSessionId(),
            createMessageQueuePolicy(client)))
            .whenComplete((r,e) -> {
                // A failed send is only logged; it is not rethrown, and a successful result is
                // ignored.
                if (e != null) {
                    LOG.info("CLIENTS_QEH_CONTROL_NO_CONTROLLER_AVAILABLE", queueEvent, client, e);
                }
            });
    }

    /**
    * @param client
    * @return the client message queue policy
    */
    private static MessageQueuePolicy createMessageQueuePolicy(ClientPackageInterface client) {
        // Read at the time of the event, so the policy reflects conflation as it stands when the
        // threshold is crossed.
        return client.isConflating() ? MessageQueuePolicyImpl.conflated() : MessageQueuePolicyImpl.unconflated();
    }

}
