/*
 * Handles a request to remove a named topic metric collector. The generic onRequest casts the
 * session to a SessionDescription and the command to the collector name, then calls the typed
 * onRequest. That method checks the control-server permission and binds the outcome of
 * services.remove to the callback.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorServices;

import net.jcip.annotations.Immutable;

/**
 * Command service that removes a topic metric collector.
 */
@Immutable
public final class RemoveTopicMetricCollectorService implements CommandService {

    /**
     * Permission set checked by both onRequest overloads; it matches the GlobalPermissions
     * annotation on each.
     */
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final TopicMetricCollectorServices services;

    /**
     * Constructor.
     *
     * @param services the topic metric collector services
     */
    public RemoveTopicMetricCollectorService(TopicMetricCollectorServices services) {
        this.services = services;
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(SessionDescription sessionDescription, String collectorName, ServiceCallback<Void> callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        // Removal is delegated to the shared services, and the callback is bound to whatever
        // remove returns rather than responded to here.
        callback.bind(services.remove(sessionDescription, collectorName));
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    @Override
    public void onRequest(Object session, Object command, CommandService.ServiceCallback callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);
        onRequest((SessionDescription) session, (String) command, callback);
    }
}
