/*
 * Serves service lookups when a peer has no connected session. The constructor stores a single
 * DisconnectedForwardingServiceReference at the forwarding command service's ID, and obtainService
 * looks up each definition by its ID. The array is written only in the constructor.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.ServerServices;

import net.jcip.annotations.Immutable;

/**
 * A ServiceLocator that can be used without a connection in place. Only
 * the {@link ServerServices#FORWARDING_COMMAND_SERVICE} exists as a valid service.
 *
 */
@Immutable
public final class DisconnectedServiceLocator implements ServiceLocator {

    private final ExpandableArray<ServiceReference> serviceReferences =
        new ExpandableArray<>();

    /**
     * Constructor.
     */
    public DisconnectedServiceLocator() {
        final ServiceReference forwardingServiceReference =
            new DisconnectedForwardingServiceReference();
        serviceReferences.set(
            ServerServices.FORWARDING_COMMAND_SERVICE.getID(),
            forwardingServiceReference);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
        final ServiceReference reference =
            serviceReferences.get(definition.getID());

        // Any other ID finds no stored entry and gets the shared disconnected reference instead.
        if (reference != null) {
            return reference;
        } else {
            return DisconnectedServiceReference.disconnectedServiceReference();
        }
    }
}
